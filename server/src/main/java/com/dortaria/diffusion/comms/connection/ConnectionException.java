package com.dortaria.diffusion.comms.connection;

import java.io.IOException;

/**
 * Thrown when a connection request is not valid or a connection cannot be set up.
 */
public final class ConnectionException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * @param message what is wrong
     */
    public ConnectionException(String message) {
        super(message);
    }

    /**
     * @param message what is wrong
     * @param cause the cause
     */
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
