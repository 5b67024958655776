package com.dortaria.diffusion.api;

import com.dortaria.diffusion.DiffusionException;

/**
 * Reports a failure in an operation of the server API.
 */
public class APIException extends DiffusionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the detail message
     */
    public APIException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the detail message
     * @param cause the cause
     */
    public APIException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor.
     *
     * @param cause the cause
     */
    public APIException(Throwable cause) {
        super(cause);
    }
}
