package com.dortaria.diffusion.client.session;

/**
 * Thrown when a session could not be established.
 */
public class SessionEstablishmentException extends SessionClosedException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param message the detail message
     */
    public SessionEstablishmentException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param message the detail message
     * @param cause the cause
     */
    public SessionEstablishmentException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
