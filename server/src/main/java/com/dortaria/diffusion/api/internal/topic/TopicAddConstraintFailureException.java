package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.UnsatisfiedConstraintException;
import com.dortaria.diffusion.client.features.UpdateConstraint;

/**
 * Reports that the constraint given to add a topic was not satisfied.
 */
public final class TopicAddConstraintFailureException extends TopicAddException {

    private static final long serialVersionUID = 1L;

    /**
     * The error reason for a constraint that was not satisfied.
     */
    public static final ErrorReason UNSATISFIED_CONSTRAINT =
        new ErrorReason(157, "The update constraint was not satisfied.");

    /**
     * Constructor.
     *
     * @param constraint the constraint
     * @param path the topic path
     */
    public TopicAddConstraintFailureException(UpdateConstraint constraint, String path) {
        super("Constraint " + constraint + " not satisfied for topic " + path);
    }

    @Override
    public ErrorReason toErrorReason() {
        return UNSATISFIED_CONSTRAINT;
    }

    @Override
    protected Exception toApiException() {
        return new UnsatisfiedConstraintException(getMessage());
    }
}
