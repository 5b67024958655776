package com.dortaria.diffusion.client.callbacks;

import net.jcip.annotations.Immutable;

/**
 * Why a request failed: a code, which identifies the reason, and a description.
 */
@Immutable
public final class ErrorReason {

    /**
     * Communication with the server failed.
     */
    public static final ErrorReason COMMUNICATION_FAILURE = new ErrorReason(100, "Communication with the server failed.");

    /**
     * The session is closed.
     */
    public static final ErrorReason SESSION_CLOSED = new ErrorReason(101, "The session is closed.");

    /**
     * The request was refused because the session lacks a permission.
     */
    public static final ErrorReason ACCESS_DENIED = new ErrorReason(103, "The request was refused because the session lacks a permission.");

    /**
     * No handler was available to process the message.
     */
    public static final ErrorReason UNHANDLED_MESSAGE = new ErrorReason(104, "No handler was available to process the message.");

    /**
     * The session does not exist.
     */
    public static final ErrorReason NO_SUCH_SESSION = new ErrorReason(105, "The session does not exist.");

    /**
     * The topic is in a state that does not allow the request.
     */
    public static final ErrorReason INCOMPATIBLE_STATE = new ErrorReason(106, "The topic is in a state that does not allow the request.");

    /**
     * A handler is already registered for the request.
     */
    public static final ErrorReason HANDLER_CONFLICT = new ErrorReason(107, "A handler is already registered for the request.");

    /**
     * The path is not valid.
     */
    public static final ErrorReason INVALID_PATH = new ErrorReason(108, "The path is not valid.");

    /**
     * The data is not valid.
     */
    public static final ErrorReason INVALID_DATA = new ErrorReason(109, "The data is not valid.");

    /**
     * The cluster was repartitioning; the request may succeed if repeated.
     */
    public static final ErrorReason CLUSTER_REPARTITION = new ErrorReason(110, "The cluster was repartitioning; the request may succeed if repeated.");

    /**
     * The request could not be routed to the server that handles it.
     */
    public static final ErrorReason CLUSTER_ROUTING = new ErrorReason(111, "The request could not be routed to the server that handles it.");

    private final int theReasonCode;
    private final String theDescription;

    /**
     * Constructor.
     *
     * @param reasonCode the code
     * @param description the description
     */
    public ErrorReason(int reasonCode, String description) {
        theReasonCode = reasonCode;
        theDescription = description;
    }

    /**
     * @return the code
     */
    public int getReasonCode() {
        return theReasonCode;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return theDescription;
    }

    /**
     * Reasons are equal if their codes are.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ErrorReason && ((ErrorReason) obj).theReasonCode == theReasonCode;
    }

    @Override
    public int hashCode() {
        return theReasonCode;
    }

    @Override
    public String toString() {
        return "ErrorReason[" + theReasonCode + ", " + theDescription + "]";
    }
}
