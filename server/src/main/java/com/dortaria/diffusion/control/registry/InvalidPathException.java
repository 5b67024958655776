package com.dortaria.diffusion.control.registry;


/**
 * Thrown when a path given to the control registry is not valid.
 */
public final class InvalidPathException extends IllegalArgumentException {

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
