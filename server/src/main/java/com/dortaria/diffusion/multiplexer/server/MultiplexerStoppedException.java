package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;

/**
 * Thrown when a multiplexer stops before it has done an operation.
 */
public final class MultiplexerStoppedException extends DiffusionRuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param cause the cause
     */
    public MultiplexerStoppedException(Throwable cause) {
        super(cause);
    }
}
