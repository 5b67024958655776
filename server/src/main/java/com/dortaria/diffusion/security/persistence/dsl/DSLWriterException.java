package com.dortaria.diffusion.security.persistence.dsl;


/**
 * Thrown when a store command cannot be written.
 */
public final class DSLWriterException extends RuntimeException {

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
