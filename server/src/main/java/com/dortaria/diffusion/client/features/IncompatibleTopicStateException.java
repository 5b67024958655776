package com.dortaria.diffusion.client.features;

/**
 * Thrown when a topic is in a state in which the operation cannot be applied.
 */
public final class IncompatibleTopicStateException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param message the detail message
     */
    public IncompatibleTopicStateException(String message) {
        super(message);
    }
}
