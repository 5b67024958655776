package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Reports that a reverse connection to a remote server cannot be made.
 */
public final class ReverseConnectionException extends CheckedDiffusionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the reason
     */
    public ReverseConnectionException(String message) {
        super(message);
    }
}
