package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.DiffusionException;

/**
 * Reports that this server no longer owns the cluster partition that an operation needs, so the
 * operation must be left to the new owner.
 */
public class NotPartitionOwnerException extends DiffusionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the detail message
     */
    public NotPartitionOwnerException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the detail message
     * @param cause the cause
     */
    public NotPartitionOwnerException(String message, Throwable cause) {
        super(message, cause);
    }
}
