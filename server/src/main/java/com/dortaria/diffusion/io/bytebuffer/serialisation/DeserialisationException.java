package com.dortaria.diffusion.io.bytebuffer.serialisation;

import java.io.IOException;

/**
 * Thrown when a buffer holds bytes that are not a valid value.
 */
public final class DeserialisationException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * @param message what is wrong
     */
    public DeserialisationException(String message) {
        super(message);
    }

    /**
     * @param message what is wrong
     * @param cause the cause
     */
    public DeserialisationException(String message, Throwable cause) {
        super(message, cause);
    }
}
