package com.dortaria.diffusion.command;

import com.dortaria.diffusion.api.internal.topic.TopicAddConstraintFailureException;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.client.features.ClusterRoutingException;
import com.dortaria.diffusion.client.features.HandlerConflictException;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.IncompatibleTopicStateException;
import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.client.features.NoSuchTopicException;
import com.dortaria.diffusion.client.features.UnhandledMessageException;
import com.dortaria.diffusion.client.features.UnsatisfiedConstraintException;
import com.dortaria.diffusion.client.features.UpdateFailedException;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;

import java.util.concurrent.CompletionException;

/**
 * A service failure with the {@link ErrorReason} that is reported to the requester.
 */
public final class ErrorReasonException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The topic does not exist.
     */
    public static final ErrorReason MISSING_TOPIC =
        new ErrorReason(150, "The topic does not exist.");

    /**
     * The update could not be applied.
     */
    public static final ErrorReason UPDATE_FAILED =
        new ErrorReason(151, "The update failed.");

    /**
     * The update does not suit the topic.
     */
    public static final ErrorReason INCOMPATIBLE_UPDATE =
        new ErrorReason(152, "The update is not compatible with the topic.");

    /**
     * A delta was given for a topic that has no value.
     */
    public static final ErrorReason DELTA_WITHOUT_VALUE =
        new ErrorReason(153, "A delta cannot be applied to a topic without a value.");

    /**
     * The topic specification is not valid.
     */
    public static final ErrorReason TOPIC_SPECIFICATION_INVALID =
        new ErrorReason(154, "The topic specification is not valid.");

    /**
     * The topic is not of the type the request needs.
     */
    public static final ErrorReason INCOMPATIBLE_TOPIC =
        new ErrorReason(155, "The topic is not of a type the request can apply to.");

    private final ErrorReason errorReason;

    /**
     * Constructor, with the reason's description as the message.
     *
     * @param errorReason the reason
     */
    public ErrorReasonException(ErrorReason errorReason) {
        this(errorReason, errorReason.getDescription());
    }

    /**
     * Constructor.
     *
     * @param errorReason the reason
     * @param message the message
     */
    public ErrorReasonException(ErrorReason errorReason, String message) {
        super(message);
        this.errorReason = errorReason;
    }

    /**
     * @return the reason
     */
    public ErrorReason getErrorReason() {
        return errorReason;
    }

    /**
     * Returns the reason to report for a service failure.
     *
     * @param failure the failure, which may be wrapped in a {@link CompletionException}
     * @return the reason; {@link ErrorReason#COMMUNICATION_FAILURE} for a failure with no
     *         reason of its own
     */
    public static ErrorReason serviceExceptionToErrorReason(Throwable failure) {
        final Throwable t =
            failure instanceof CompletionException && failure.getCause() != null ? failure.getCause() : failure;
        if (t instanceof ErrorReasonException) {
            return ((ErrorReasonException) t).getErrorReason();
        }
        if (t instanceof AccessDeniedException) {
            return ErrorReason.ACCESS_DENIED;
        }
        if (t instanceof NoSuchSessionException) {
            return ErrorReason.NO_SUCH_SESSION;
        }
        if (t instanceof UnhandledMessageException) {
            return ErrorReason.UNHANDLED_MESSAGE;
        }
        if (t instanceof SessionClosedException) {
            return ErrorReason.SESSION_CLOSED;
        }
        if (t instanceof ClusterRoutingException) {
            return ErrorReason.CLUSTER_ROUTING;
        }
        if (t instanceof ClusterRepartitionException) {
            return ErrorReason.CLUSTER_REPARTITION;
        }
        if (t instanceof IncompatibleTopicStateException || t instanceof TopicControl.IncompatibleExistingTopicException) {
            return ErrorReason.INCOMPATIBLE_STATE;
        }
        if (t instanceof HandlerConflictException) {
            return ErrorReason.HANDLER_CONFLICT;
        }
        if (t instanceof IncompatibleTopicException || t instanceof TopicControl.ExistingTopicException) {
            return INCOMPATIBLE_TOPIC;
        }
        if (t instanceof NoSuchTopicException) {
            return MISSING_TOPIC;
        }
        if (t instanceof UnsatisfiedConstraintException) {
            return TopicAddConstraintFailureException.UNSATISFIED_CONSTRAINT;
        }
        if (t instanceof UpdateFailedException) {
            return UPDATE_FAILED;
        }
        if (t instanceof InvalidDataException) {
            return ErrorReason.INVALID_DATA;
        }
        return ErrorReason.COMMUNICATION_FAILURE;
    }

    /**
     * Returns the exception that reports a reason to the API: the API's own exception for the
     * reasons that have one, otherwise an {@link ErrorReasonException}.
     *
     * @param errorReason the reason
     * @param message the message
     * @return the exception
     */
    public static Exception toApiException(ErrorReason errorReason, String message) {
        if (ErrorReason.NO_SUCH_SESSION.equals(errorReason)) {
            return new NoSuchSessionException(message);
        }
        if (ErrorReason.CLUSTER_ROUTING.equals(errorReason)) {
            return new ClusterRoutingException(message);
        }
        if (ErrorReason.INCOMPATIBLE_STATE.equals(errorReason)) {
            return new IncompatibleTopicStateException(message);
        }
        if (INCOMPATIBLE_TOPIC.equals(errorReason)) {
            return new IncompatibleTopicException(message);
        }
        return new ErrorReasonException(errorReason, message);
    }

    /**
     * Returns the failure of a request that needs a time series topic and found another.
     *
     * @param message the message
     * @return the failure
     */
    public static ErrorReasonException incompatibleTimeSeriesTopicException(String message) {
        return new ErrorReasonException(INCOMPATIBLE_TOPIC, message);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ' ' + errorReason + ": " + getMessage();
    }
}
