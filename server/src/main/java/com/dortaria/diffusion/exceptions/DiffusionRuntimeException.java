package com.dortaria.diffusion.exceptions;

/**
 * Base class of the server's unchecked exceptions.
 */
public class DiffusionRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the detail message
     */
    public DiffusionRuntimeException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param cause the cause
     */
    public DiffusionRuntimeException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor.
     *
     * @param message the detail message
     * @param cause the cause
     */
    public DiffusionRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
