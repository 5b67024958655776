package com.dortaria.diffusion.clients;

/**
 * Why a client session was closed. Every close reason of the client API has
 * a constant of the same name here.
 */
public enum ClientCloseReason {

    /** The connection to the client was lost. */
    CONNECTION_LOST(true),

    /** An I/O error occurred on the connection. */
    IO_EXCEPTION(true),

    /** The client did not respond to a ping in time. */
    CLIENT_UNRESPONSIVE(true),

    /** The client's outbound queue reached its limit. */
    MESSAGE_QUEUE_LIMIT_REACHED(false),

    /** The client closed the session. */
    CLOSED_BY_CLIENT(false),

    /** A message was too large to send or receive. */
    MESSAGE_TOO_LARGE(false),

    /** The server failed internally. */
    INTERNAL_ERROR(false),

    /** The client sent a message that could not be parsed. */
    INVALID_INBOUND_MESSAGE(false),

    /** The session was aborted. */
    ABORTED(false),

    /** Messages to the client were lost. */
    LOST_MESSAGES(false),

    /** A controlling session closed the session. */
    CLOSED_BY_CONTROLLER(false),

    /** The session failed over to another server. */
    FAILED_OVER(false),

    /** The session's authentication expired. */
    EXPIRED(false),

    /** The session's authentication was revoked. */
    REVOKED(false),

    /** Another connection took the session over. */
    SESSION_TAKEN_OVER(false);

    private final boolean recoverable;

    ClientCloseReason(boolean recoverable) {
        this.recoverable = recoverable;
    }

    /**
     * @return whether the client may reconnect to the session after a close
     * for this reason
     */
    public boolean isRecoverable() {
        return recoverable;
    }
}
