package com.dortaria.diffusion.topics.delay.store;

/**
 * A failure of the delay store as a whole, such as an I/O error preparing its directory.
 */
public final class DelayStoreException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param cause the cause
     */
    public DelayStoreException(Throwable cause) {
        super(cause);
    }
}
