package com.dortaria.diffusion.server.security.authorisation.enforcement;

/**
 * Thrown when the current security context lacks a permission that an
 * operation requires.
 */
public final class AccessDeniedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public AccessDeniedException() {
        super("Access denied");
    }

    /**
     * Constructor.
     *
     * @param message the detail, such as the path that was refused
     */
    public AccessDeniedException(String message) {
        super(message);
    }
}
