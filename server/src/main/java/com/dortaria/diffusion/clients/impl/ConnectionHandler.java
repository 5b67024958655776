package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.utils.chain.ChainBuilder;

/**
 * Entry point for behaviour when establishing new connections to the server.
 */
public interface ConnectionHandler {

    /**
     * Called when handling a new remote client CONNECT (i.e. a brand new client, not
     * a reconnection attempt).
     *
     * @param chain            the handler chain
     * @param connectorContext the connector specific data
     * @param connectionContext the data associated with this connection request
     * @param request          the request message
     * @param connectionState  mutable shared connection state data
     */
    void connect(
            @ChainBuilder.ExplicitChain ConnectionHandler chain,
            ConnectorContext connectorContext,
            ConnectionContext connectionContext,
            ConnectionRequest request,
            ConnectionState connectionState);

    /**
     * Called when handling a remote client reconnection attempt (i.e. a reconnection request to an
     * existing disconnected client).
     *
     * @param chain               the handler chain
     * @param connectorContext    the connector specific data
     * @param connectionContext   the data associated with this reconnection request
     * @param request             the request message
     * @param connectionState     mutable shared connection data
     * @param reconnectionClient  the client which represents the target of the reconnection attempt
     * @param originalClientInfo  the client detail object from the most recent successful connection
     */
    void reconnect(
            @ChainBuilder.ExplicitChain ConnectionHandler chain,
            ConnectorContext connectorContext,
            ConnectionContext connectionContext,
            ReconnectionRequest request,
            ConnectionState connectionState,
            InternalClient reconnectionClient,
            ClientInfo originalClientInfo);
}
