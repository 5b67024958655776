package com.dortaria.diffusion.client.features;

/**
 * The topic update feature.
 */
public interface TopicUpdate {

    /**
     * Thrown when a JSON patch cannot be applied to the value of a topic.
     */
    class FailedPatchException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * @param message the detail message
         */
        public FailedPatchException(String message) {
            super(message);
        }

        /**
         * @param message the detail message
         * @param cause the cause
         */
        public FailedPatchException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Thrown when a JSON patch is not valid.
     */
    class InvalidPatchException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * @param message the detail message
         */
        public InvalidPatchException(String message) {
            super(message);
        }

        /**
         * @param message the detail message
         * @param cause the cause
         */
        public InvalidPatchException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
