package com.dortaria.diffusion.client.session;

/**
 * A client session with a server.
 */
public interface Session extends AutoCloseable {

    /**
     * @return the session id, or null if the session never connected
     */
    SessionId getSessionId();

    /**
     * @return the state of the session
     */
    State getState();

    /**
     * @param featureInterface the interface of a feature
     * @param <F> the feature type
     * @return the feature of this session
     */
    <F> F feature(Class<? extends F> featureInterface);

    /**
     * Closes the session. Does nothing if it is closed.
     */
    @Override
    void close();

    /**
     * The states of a session.
     */
    enum State {
        /** Connecting for the first time. */
        CONNECTING(false, false),
        /** Connected. */
        CONNECTED_ACTIVE(true, false),
        /** The connection was lost and the session is reconnecting. */
        RECOVERING_RECONNECT(false, false),
        /** Closed by the client. */
        CLOSED_BY_CLIENT(false, true),
        /** Closed by the server. */
        CLOSED_BY_SERVER(false, true),
        /** Closed because connecting or reconnecting failed. */
        CLOSED_FAILED(false, true);

        private final boolean thisIsConnected;
        private final boolean thisIsClosed;

        State(boolean connected, boolean closed) {
            thisIsConnected = connected;
            thisIsClosed = closed;
        }

        /**
         * @return true if the session is connected in this state
         */
        public boolean isConnected() {
            return thisIsConnected;
        }

        /**
         * @return true if this state is final
         */
        public boolean isClosed() {
            return thisIsClosed;
        }
    }

    /**
     * When a session lock is released other than by the session.
     */
    enum SessionLockScope {
        /** When the session closes. */
        UNLOCK_ON_SESSION_LOSS,
        /** When the session loses its connection, or closes. */
        UNLOCK_ON_CONNECTION_LOSS
    }

    /**
     * Notified of changes of a session's state.
     */
    @FunctionalInterface
    interface Listener {

        /**
         * @param session the session
         * @param oldState the state before
         * @param newState the state now
         */
        void onSessionStateChanged(Session session, State oldState, State newState);
    }

    /**
     * Notified of errors of a session that are not the result of a request.
     */
    @FunctionalInterface
    interface ErrorHandler {

        /**
         * @param session the session
         * @param error the error
         */
        void onError(Session session, SessionError error);
    }

    /**
     * An error of a session.
     */
    interface SessionError {

        /**
         * @return a description of the error
         */
        String getMessage();
    }
}
