package com.dortaria.diffusion.client.features;

/**
 * Thrown when no handler was available to process a message.
 */
public final class UnhandledMessageException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param message the detail message
     */
    public UnhandledMessageException(String message) {
        super(message);
    }
}
