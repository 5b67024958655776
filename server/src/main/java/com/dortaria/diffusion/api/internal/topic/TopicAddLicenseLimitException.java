package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.callbacks.ErrorReason;

/**
 * Reports that adding a topic would exceed the number of topics the licence allows.
 */
public final class TopicAddLicenseLimitException extends TopicAddException {

    private static final long serialVersionUID = 1L;

    /**
     * The error reason for a topic that the licence does not allow.
     */
    public static final ErrorReason TOPIC_LICENSE_LIMIT =
        new ErrorReason(156, "Adding the topic would exceed the number of topics the licence allows.");

    /**
     * Constructor.
     */
    public TopicAddLicenseLimitException() {
        super("The licence does not allow more topics");
    }

    @Override
    public ErrorReason toErrorReason() {
        return TOPIC_LICENSE_LIMIT;
    }
}
