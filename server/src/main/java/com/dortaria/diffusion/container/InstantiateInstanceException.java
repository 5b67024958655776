package com.dortaria.diffusion.container;

import com.dortaria.diffusion.DiffusionException;

/**
 * Reports that a container could not create an instance of a user class.
 */
public class InstantiateInstanceException extends DiffusionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the detail message
     */
    public InstantiateInstanceException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the detail message
     * @param cause the cause
     */
    public InstantiateInstanceException(String message, Throwable cause) {
        super(message, cause);
    }
}
