package com.dortaria.diffusion.control.registry;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Thrown when a control handler cannot be bound to a control point.
 */
public final class ControlBindingException extends CheckedDiffusionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the reason
     */
    public ControlBindingException(String message) {
        super(message);
    }
}
