package com.dortaria.diffusion.client.features;

/**
 * Thrown when an update constraint was not satisfied.
 */
public final class UnsatisfiedConstraintException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param message the detail message
     */
    public UnsatisfiedConstraintException(String message) {
        super(message);
    }
}
