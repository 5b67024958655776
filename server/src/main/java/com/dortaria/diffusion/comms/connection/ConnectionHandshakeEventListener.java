package com.dortaria.diffusion.comms.connection;

/**
 * Notified of the steps of an outbound connection handshake.
 */
public interface ConnectionHandshakeEventListener {

    /**
     * A listener that ignores the steps.
     */
    ConnectionHandshakeEventListener NOOP = new ConnectionHandshakeEventListener() {
    };
}
