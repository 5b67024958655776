package com.dortaria.diffusion.server.start;

/**
 * Thrown when the server cannot start.
 */
public final class FatalStartException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the reason
     */
    public FatalStartException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the reason
     * @param cause the cause
     */
    public FatalStartException(String message, Throwable cause) {
        super(message, cause);
    }
}
