package com.dortaria.diffusion.client.features;

/**
 * Thrown when a topic update could not be applied.
 */
public final class UpdateFailedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param message the detail message
     */
    public UpdateFailedException(String message) {
        super(message);
    }
}
