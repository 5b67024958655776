package com.dortaria.diffusion.api.internal.connection;

/**
 * The transport over which a session is connected.
 */
public enum TransportType {
    /**
     * WebSocket.
     */
    WEBSOCKET,

    /**
     * HTTP long polling.
     */
    HTTP_LONG_POLL,

    /**
     * Plain TCP.
     */
    TCP,

    /**
     * Any other transport, such as REST requests.
     */
    OTHER
}
