package com.dortaria.diffusion.io.http;

import java.io.IOException;

/**
 * Thrown when an HTTP request is not valid.
 */
public final class ParseHTTPException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * @param message what is wrong
     */
    public ParseHTTPException(String message) {
        super(message);
    }

    /**
     * @param message what is wrong
     * @param cause the cause
     */
    public ParseHTTPException(String message, Throwable cause) {
        super(message, cause);
    }
}
