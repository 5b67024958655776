package com.dortaria.diffusion.client.features.control.topics;

/**
 * The topic control feature: adding and removing topics.
 */
public interface TopicControl {

    /**
     * Whether adding a topic created it or found it there already.
     */
    enum AddTopicResult {
        /** The topic was created. */
        CREATED,
        /** A topic with the same specification was there already. */
        EXISTS
    }

    /**
     * Thrown when a topic exists at the path with a different specification.
     */
    class ExistingTopicException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * @param message the detail message
         */
        public ExistingTopicException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when a topic exists at the path and cannot be replaced by the one added.
     */
    class IncompatibleExistingTopicException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * @param message the detail message
         */
        public IncompatibleExistingTopicException(String message) {
            super(message);
        }
    }
}
