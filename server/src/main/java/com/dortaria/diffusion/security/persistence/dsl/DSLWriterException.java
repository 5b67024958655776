package com.dortaria.diffusion.security.persistence.dsl;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Thrown when a store command cannot be written.
 */
public final class DSLWriterException extends CheckedDiffusionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the reason
     */
    public DSLWriterException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the reason
     * @param cause the cause
     */
    public DSLWriterException(String message, Throwable cause) {
        super(message, cause);
    }
}
