package com.dortaria.diffusion.control.registry;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Thrown when no control point exists for a service or qualifier.
 */
public final class UnknownControlPointException extends CheckedDiffusionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the reason
     */
    public UnknownControlPointException(String message) {
        super(message);
    }
}
