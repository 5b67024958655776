package com.dortaria.diffusion.topics.removal.dsl;

/**
 * Thrown by a {@link TopicRemovalPolicyFactory} when a clause of a removal policy cannot be built.
 */
public final class TopicRemovalPolicyFactoryException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     */
    public TopicRemovalPolicyFactoryException(String message) {
        super(message);
    }
}
