package com.dortaria.diffusion.clients;

/**
 * Why a client session was closed. Every close reason of the client API has
 * a constant of the same name here.
 */
public enum ClientCloseReason {

    /** The connection to the client was lost. */
    CONNECTION_LOST(true, true),

    /** An I/O error occurred on the connection. */
    IO_EXCEPTION(true, true),

    /** The client did not respond to a ping in time. */
    CLIENT_UNRESPONSIVE(true, true),

    /** The client's outbound queue reached its limit. */
    MESSAGE_QUEUE_LIMIT_REACHED(false, false),

    /** The client closed the session. */
    CLOSED_BY_CLIENT(false, false),

    /** A message was too large to send or receive. */
    MESSAGE_TOO_LARGE(false, false),

    /** The server failed internally. */
    INTERNAL_ERROR(false, false),

    /** The client sent a message that could not be parsed. */
    INVALID_INBOUND_MESSAGE(false, false),

    /** The session was aborted. */
    ABORTED(false, false),

    /** Messages to the client were lost. */
    LOST_MESSAGES(false, false),

    /** A controlling session closed the session. */
    CLOSED_BY_CONTROLLER(false, false),

    /** The session failed over to another server. */
    FAILED_OVER(false, true),

    /** The session's authentication expired. */
    EXPIRED(false, false),

    /** The session's authentication was revoked. */
    REVOKED(false, false),

    /** Another connection took the session over. */
    SESSION_TAKEN_OVER(false, false);

    private final boolean recoverable;
    private final boolean clusteringRecoverable;

    ClientCloseReason(boolean recoverable, boolean clusteringRecoverable) {
        this.recoverable = recoverable;
        this.clusteringRecoverable = clusteringRecoverable;
    }

    /**
     * @return whether the client may reconnect to the session after a close
     * for this reason
     */
    public boolean isRecoverable() {
        return recoverable;
    }

    /**
     * @return whether the replicated session may still be recovered by
     * another cluster member after a close for this reason
     */
    public boolean isClusteringRecoverable() {
        return clusteringRecoverable;
    }
}
