package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;

/**
 * Reports that a topic exists at the path with a different specification.
 */
public final class TopicAddExistsMismatchException extends TopicAddException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the detail message
     */
    public TopicAddExistsMismatchException(String message) {
        super(message);
    }

    @Override
    public ErrorReason toErrorReason() {
        return ErrorReasonException.INCOMPATIBLE_TOPIC;
    }
}
