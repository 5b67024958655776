package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.callbacks.ErrorReason;

/**
 * Reports that a topic exists at the path in a state in which it cannot be replaced.
 */
public final class TopicAddExistsIncompatibleException extends TopicAddException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the detail message
     */
    public TopicAddExistsIncompatibleException(String message) {
        super(message);
    }

    @Override
    public ErrorReason toErrorReason() {
        return ErrorReason.INCOMPATIBLE_STATE;
    }
}
