package com.dortaria.diffusion.client.session;

/**
 * Thrown when a session could not be established for a reason that may pass, so the attempt may be repeated.
 */
public final class SessionEstablishmentTransientException extends SessionEstablishmentException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param message the detail message
     */
    public SessionEstablishmentTransientException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param message the detail message
     * @param cause the cause
     */
    public SessionEstablishmentTransientException(String message, Throwable cause) {
        super(message, cause);
    }
}
