package com.dortaria.diffusion.rest.exception;

import com.dortaria.diffusion.client.callbacks.ErrorReason;

/**
 * Thrown when the command behind a REST request fails.
 */
public final class CommandRestServiceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final transient ErrorReason theErrorReason;

    /**
     * @param errorReason why the command failed
     * @param description a description
     */
    public CommandRestServiceException(ErrorReason errorReason, String description) {
        super(description);
        theErrorReason = errorReason;
    }

    /**
     * @return why the command failed
     */
    public ErrorReason getErrorReason() {
        return theErrorReason;
    }
}
