package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.callbacks.ErrorReason;

/**
 * Reports that the path of a topic to add is not valid.
 */
public final class TopicAddInvalidPathException extends TopicAddException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the detail message
     */
    public TopicAddInvalidPathException(String message) {
        super(message);
    }

    @Override
    public ErrorReason toErrorReason() {
        return ErrorReason.INVALID_PATH;
    }
}
