package com.dortaria.diffusion.client.session;

/**
 * Thrown when the server refuses the credentials of a session.
 */
public final class AuthenticationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public AuthenticationException() {
        super();
    }

    /**
     * Constructor.
     * @param message the detail message
     */
    public AuthenticationException(String message) {
        super(message);
    }
}
