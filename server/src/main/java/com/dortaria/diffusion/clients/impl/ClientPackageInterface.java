package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;

/**
 * The view of a client session that the client manager package has.
 */
interface ClientPackageInterface extends InternalClient {

    /**
     * @return the multiplexer client of the session
     */
    PackageServerMultiplexerClient getMultiplexerClient();

    /**
     * @return the context shared by client sessions
     */
    ClientContext getClientContext();

    /**
     * Completes the connection of a new session.
     *
     * @param negotiatedProtocol the protocol agreed with the client
     * @param handshake the inbound handshake
     * @param channelFactory creates the session's message channel
     */
    void completeConnection(
        ProtocolVersion negotiatedProtocol,
        InboundHandshake handshake,
        MessageChannelFactory<? super ServerSessionMessageChannelListener> channelFactory);
}
