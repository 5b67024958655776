package com.dortaria.diffusion.exceptions;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;

/**
 * Unchecked exception thrown when a thread is interrupted while it waits. Creating one restores
 * the thread's interrupt status, so the interruption is not lost.
 */
public final class DiffusionInterruptedException extends DiffusionRuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public DiffusionInterruptedException() {
        super("Interrupted");
        Thread.currentThread().interrupt();
    }

    /**
     * Constructor.
     *
     * @param cause the interruption
     */
    public DiffusionInterruptedException(Throwable cause) {
        super(cause);
        Thread.currentThread().interrupt();
    }

    /**
     * Throws a {@link DiffusionInterruptedException} if an I/O exception reports that the thread
     * was interrupted; otherwise returns, leaving the caller to handle it.
     *
     * @param e the I/O exception
     * @throws DiffusionInterruptedException if {@code e} reports an interruption
     */
    public static void ioException(IOException e) {
        if (e instanceof ClosedByInterruptException || e instanceof InterruptedIOException) {
            throw new DiffusionInterruptedException(e);
        }
    }
}
