package com.dortaria.diffusion.topics.views.process.operations;

/**
 * Thrown when an operation of a topic view process cannot be applied to a value.
 */
public final class OperationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     */
    public OperationException(String message) {
        super(message);
    }
}
