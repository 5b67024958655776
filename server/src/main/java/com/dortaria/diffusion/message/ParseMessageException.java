package com.dortaria.diffusion.message;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * A message received could not be parsed.
 */
public final class ParseMessageException extends CheckedDiffusionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the description of the fault
     * @param cause the cause, or null
     */
    public ParseMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
