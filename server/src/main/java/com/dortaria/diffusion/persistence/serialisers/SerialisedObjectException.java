package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Thrown when a persisted or replicated object cannot be serialised or
 * restored.
 */
public final class SerialisedObjectException extends CheckedDiffusionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the reason
     */
    public SerialisedObjectException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the reason
     * @param cause the cause
     */
    public SerialisedObjectException(String message, Throwable cause) {
        super(message, cause);
    }
}
