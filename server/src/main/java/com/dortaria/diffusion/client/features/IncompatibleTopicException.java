package com.dortaria.diffusion.client.features;

/**
 * Thrown when an operation does not apply to the type of the topic.
 */
public final class IncompatibleTopicException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param message the detail message
     */
    public IncompatibleTopicException(String message) {
        super(message);
    }
}
