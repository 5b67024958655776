package com.dortaria.diffusion.datatype;

/**
 * Thrown when bytes are not a valid serialised value or delta of a data type.
 */
public class InvalidDataException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the detail message
     */
    public InvalidDataException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the detail message
     * @param cause the cause
     */
    public InvalidDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
