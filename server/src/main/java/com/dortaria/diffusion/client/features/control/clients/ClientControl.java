package com.dortaria.diffusion.client.features.control.clients;

import com.dortaria.diffusion.client.session.SessionId;

/**
 * The client control feature: control of other sessions.
 */
public interface ClientControl {

    /**
     * Why a session closed.
     */
    enum CloseReason {
        /** The connection was lost. */
        CONNECTION_LOST,
        /** The client closed the session. */
        CLOSED_BY_CLIENT,
        /** Another session closed it. */
        CLOSED_BY_CONTROLLER,
        /** A message from the client could not be parsed. */
        MESSAGE_PARSING_ERROR,
        /** The server is closing. */
        SERVER_CLOSING,
        /** The server is shutting down. */
        SERVER_SHUTTING_DOWN,
        /** The session's authentication expired. */
        EXPIRED,
        /** The session's authentication was revoked. */
        REVOKED,
        /** The session was aborted. */
        ABORTED,
        /** The session moved to another server in the cluster. */
        FAILED_OVER,
        /** The server was removed from the cluster. */
        SERVER_REMOVED_FROM_CLUSTER,
        /** The peer of a cluster session was removed from the cluster. */
        PEER_REMOVED_FROM_CLUSTER
    }

    /**
     * Parameters of a session event stream.
     */
    interface SessionEventParameters {

        /**
         * Builds session event parameters.
         */
        interface Builder {
        }
    }

    /**
     * Who holds a session lock.
     */
    interface SessionLockDetails {

        /**
         * @return the name of the lock
         */
        String getLockName();

        /**
         * @return the session that holds the lock
         */
        SessionId getSessionId();

        /**
         * @return the sequence of the acquisition
         */
        long getSequence();
    }

    /**
     * A stream of session property events.
     */
    interface SessionPropertiesStream {

        /**
         * Kinds of session property events.
         */
        enum EventType {
            /** Properties changed. */
            UPDATED,
            /** The session reconnected. */
            RECONNECTED,
            /** The session moved to another server. */
            FAILED_OVER,
            /** The session disconnected. */
            DISCONNECTED
        }
    }
}
