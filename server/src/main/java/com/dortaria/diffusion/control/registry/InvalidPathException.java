package com.dortaria.diffusion.control.registry;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Thrown when a path given to the control registry is not valid.
 */
public final class InvalidPathException extends CheckedDiffusionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the reason
     */
    public InvalidPathException(String message) {
        super(message);
    }
}
