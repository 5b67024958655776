package com.dortaria.diffusion.client.session;

/**
 * Thrown when an operation needs an open session and the session is closed, or when a session
 * could not be opened.
 */
public class SessionClosedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public SessionClosedException() {
        super();
    }

    /**
     * Constructor.
     * @param message the detail message
     */
    public SessionClosedException(String message) {
        super(message);
    }
}
