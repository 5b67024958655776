package com.dortaria.diffusion.client.features;

/**
 * Thrown when a handler cannot be registered because another handler holds the same registration.
 */
public final class HandlerConflictException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param message the detail message
     */
    public HandlerConflictException(String message) {
        super(message);
    }
}
