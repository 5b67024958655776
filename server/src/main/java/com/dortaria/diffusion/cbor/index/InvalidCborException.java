package com.dortaria.diffusion.cbor.index;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Thrown when CBOR bytes are malformed or of a kind that is not supported.
 */
public final class InvalidCborException extends CheckedDiffusionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the detail message
     */
    public InvalidCborException(String message) {
        super(message);
    }
}
