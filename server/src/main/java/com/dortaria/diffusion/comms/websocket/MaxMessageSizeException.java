package com.dortaria.diffusion.comms.websocket;

import java.io.IOException;

/**
 * Thrown when a message or request is larger than the configured maximum. It is expected
 * whenever a client sends too much, so it carries no stack trace.
 */
public final class MaxMessageSizeException extends IOException {
    private static final long serialVersionUID = 1L;

    private MaxMessageSizeException(String message) {
        super(message);
        setStackTrace(new StackTraceElement[0]);
    }

    /**
     * @param message what is too large
     * @return an exception without a stack trace
     */
    public static MaxMessageSizeException logWithoutStackTrace(String message) {
        return new MaxMessageSizeException(message);
    }
}
