package com.dortaria.diffusion.topics.delay.store;

/**
 * A failure of a delay queue, usually an I/O error on its files or a queue in the wrong state.
 */
public final class DelayQueueException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     */
    public DelayQueueException(String message) {
        super(message);
    }

    /**
     * @param cause the cause
     */
    public DelayQueueException(Throwable cause) {
        super(cause);
    }
}
