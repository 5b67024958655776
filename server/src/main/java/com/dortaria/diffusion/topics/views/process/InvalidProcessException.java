package com.dortaria.diffusion.topics.views.process;

/**
 * Thrown when part of a topic view process is not valid.
 */
public final class InvalidProcessException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     */
    public InvalidProcessException(String message) {
        super(message);
    }
}
