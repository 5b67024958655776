package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;

/**
 * Thrown when a blocking operation on a multiplexer is not done in time.
 */
public final class MultiplexerBlockedException extends DiffusionRuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param cause the cause
     */
    public MultiplexerBlockedException(Throwable cause) {
        super(cause);
    }
}
