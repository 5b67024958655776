package com.dortaria.diffusion;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Base class of the checked exceptions of the server's public API.
 */
public class DiffusionException extends CheckedDiffusionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the detail message
     */
    public DiffusionException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the detail message
     * @param cause the cause
     */
    public DiffusionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor.
     *
     * @param cause the cause
     */
    public DiffusionException(Throwable cause) {
        super(cause);
    }
}
