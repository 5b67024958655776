package com.dortaria.diffusion.server.security.persistence.store;


/**
 * Thrown when a store file cannot be read or written.
 */
public final class StoreException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the reason
     */
    public StoreException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the reason
     * @param cause the cause
     */
    public StoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
