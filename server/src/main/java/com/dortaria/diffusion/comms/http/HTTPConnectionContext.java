package com.dortaria.diffusion.comms.http;

/**
 * What an HTTP connection is doing, for logging and for the connection timeout.
 */
public interface HTTPConnectionContext {

    /**
     * @param context what the connection is now doing
     */
    void setContext(HandlerContext context);

    /**
     * What an HTTP connection is doing.
     */
    enum HandlerContext {
        /** Waiting for a request. */
        NO_REQUEST,
        /** Part of a request has arrived. */
        PARTIAL_REQUEST,
        /** A request has arrived and its kind is not yet known. */
        UNKNOWN_REQUEST,
        /** Handling a connection request. */
        CONNECTION_REQUEST,
        /** Carrying a WebSocket connection. */
        WS_CONNECTION,
        /** Holding a poll request until there are messages for it. */
        POLL_REQUEST,
        /** Handling a request carrying messages of a session. */
        SEQUENCED_REQUEST,
        /** Serving a file. */
        VIRTUAL_HOST_REQUEST,
        /** Handling a request of an HTTP service. */
        HTTP_SERVICE_REQUEST;

        /**
         * @return the context as shown in logs
         */
        public String formatString() {
            return name().toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
        }
    }
}
