package com.dortaria.diffusion.client.features;

/**
 * Thrown when a session named by an operation does not exist.
 */
public final class NoSuchSessionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param message the detail message
     */
    public NoSuchSessionException(String message) {
        super(message);
    }
}
