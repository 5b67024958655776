package com.dortaria.diffusion.persistence;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Thrown when the persistence store cannot be read or written.
 */
public class PersistenceException extends CheckedDiffusionException {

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
