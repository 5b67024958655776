package com.dortaria.diffusion.message;

/**
 * Why a message channel closed.
 */
public enum MessageChannelClosedReason {
    /** The connection was lost. */
    CONNECTION_LOST,
    /** The peer sent a message larger than allowed. */
    MESSAGE_TOO_LARGE,
    /** Reading from the connection failed. */
    READ_ERROR,
    /** Writing to the connection failed. */
    WRITE_ERROR,
    /** The other end asked to close. */
    REMOTE_CLOSE_REQUESTED,
    /** This end asked to close. */
    LOCAL_CLOSE_REQUESTED,
    /** The session named by the connection is not known to the server. */
    SESSION_UNKNOWN_TO_SERVER,
    /** A message in a sequence did not arrive in time. */
    SEQUENCE_ERROR_TIMEOUT,
    /** A message in a sequence arrived twice. */
    SEQUENCE_ERROR_DUPLICATE,
    /** The outbound queue reached its limit. */
    MESSAGE_QUEUE_LIMIT_REACHED,
    /** Messages were lost and the session cannot go on. */
    MESSAGES_LOST
}
