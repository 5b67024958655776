package com.dortaria.diffusion.client.features;

/**
 * Thrown when a topic named by an operation does not exist.
 */
public final class NoSuchTopicException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param message the detail message
     */
    public NoSuchTopicException(String message) {
        super(message);
    }
}
