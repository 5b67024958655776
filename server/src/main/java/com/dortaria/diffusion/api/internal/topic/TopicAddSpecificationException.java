package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;

/**
 * Reports that the specification of a topic to add is not valid.
 */
public final class TopicAddSpecificationException extends TopicAddException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the detail message
     */
    public TopicAddSpecificationException(String message) {
        super(message);
    }

    @Override
    public ErrorReason toErrorReason() {
        return ErrorReasonException.TOPIC_SPECIFICATION_INVALID;
    }
}
