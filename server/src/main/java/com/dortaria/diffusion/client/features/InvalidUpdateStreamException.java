package com.dortaria.diffusion.client.features;

/**
 * Thrown when an update is sent through an update stream that is no longer valid.
 */
public final class InvalidUpdateStreamException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param message the detail message
     */
    public InvalidUpdateStreamException(String message) {
        super(message);
    }
}
