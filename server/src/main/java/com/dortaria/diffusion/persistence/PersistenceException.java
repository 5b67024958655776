package com.dortaria.diffusion.persistence;

import java.io.IOException;

/**
 * Thrown when the persistence store cannot be read or written.
 */
public class PersistenceException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the reason
     */
    public PersistenceException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the reason
     * @param cause the cause
     */
    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
