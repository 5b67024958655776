package com.dortaria.diffusion.clients.manager;

import com.dortaria.diffusion.comms.connection.request.ReverseConnectionSessionRequest;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;

/**
 * Accepts the sessions of reverse connections made by remote servers.
 */
public interface ReverseConnectionSessionManager {

    /**
     * Accepts or rejects a reverse connection.
     *
     * @param sessionRequest the session request of the secondary acceptor
     * @param handshake the handshake used to respond
     */
    void acceptReverseConnection(ReverseConnectionSessionRequest sessionRequest, InboundHandshake handshake);
}
