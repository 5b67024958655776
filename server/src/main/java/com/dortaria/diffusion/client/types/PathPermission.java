package com.dortaria.diffusion.client.types;

/**
 * Permissions that apply to topic paths and the paths beneath them.
 */
public enum PathPermission implements Permission {
    /** Read topics. */
    READ_TOPIC,
    /** Select topics with a selector. */
    SELECT_TOPIC,
    /** Update topics. */
    UPDATE_TOPIC,
    /** Add and remove topics. */
    MODIFY_TOPIC,
    /** Send messages to a handler registered for the path. */
    SEND_TO_MESSAGE_HANDLER,
    /** Send messages to sessions through the path. */
    SEND_TO_SESSION,
    /** Query time series events that have been edited since. */
    QUERY_OBSOLETE_TIME_SERIES_EVENTS,
    /** Edit any time series event. */
    EDIT_TIME_SERIES_EVENTS,
    /** Edit time series events written by the same principal. */
    EDIT_OWN_TIME_SERIES_EVENTS,
    /** Acquire a session lock named by the path. */
    ACQUIRE_LOCK,
    /** Expose a branch of the topic tree through a session tree branch mapping. */
    EXPOSE_BRANCH,
    /** A permission this version does not know. */
    UNKNOWN_PATH_PERMISSION
}
