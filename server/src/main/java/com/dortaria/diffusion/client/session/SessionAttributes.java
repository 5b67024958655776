package com.dortaria.diffusion.client.session;

/**
 * The attributes of a session to be opened.
 */
public interface SessionAttributes {

    /**
     * The transports a session can use.
     */
    enum Transport {
        /** WebSocket. */
        WEBSOCKET,
        /** HTTP long polling. */
        HTTP_POLLING
    }
}
