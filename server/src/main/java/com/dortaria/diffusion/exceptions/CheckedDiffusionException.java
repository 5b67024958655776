package com.dortaria.diffusion.exceptions;

/**
 * Base class of the server's checked exceptions.
 */
public class CheckedDiffusionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the detail message
     */
    public CheckedDiffusionException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the detail message
     * @param cause the cause, may be null
     */
    public CheckedDiffusionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor.
     *
     * @param cause the cause
     */
    public CheckedDiffusionException(Throwable cause) {
        super(cause);
    }
}
