/*
 * Lets connection and reconnection requests through only when a licence check on the request's
 * connection type passes. Both connect and reconnect use the same check. A permitted request goes
 * on to the next handler, and a refused one is answered with a LICENSE_EXCEEDED rejection. The
 * only state is the licence checker given to the constructor.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.license.ConnectionLicenseChecks;
import com.dortaria.diffusion.comms.connection.request.ConnectOrReconnectRequest;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;

import net.jcip.annotations.Immutable;

/**
 * An implementation of {@link ConnectionHandler} that enforces licence checks
 *
 */
@Immutable
final class LicenceCheckConnectionHandler extends AbstractConnectionHandler {
    /**
     * The object to perform licence checks
     */
    private final ConnectionLicenseChecks licenceChecks;

    /**
     * Constructor.
     */
    /* package */ LicenceCheckConnectionHandler(ConnectionLicenseChecks licenceChecks) {
        // The checker is the only field and is final, so one instance serves every connect and
        // reconnect call.
        this.licenceChecks = licenceChecks;
    }

    @Override
    public void connect(
            final ConnectionHandler next,
            final ConnectorContext connectorContext,
            final ConnectionContext connectionContext,
            final ConnectionRequest connectionRequest,
            final ConnectionState connectionState) {

        // A permitted request goes to the next handler with null as that handler's own successor,
        // and a refused request goes no further down the chain.
        if (isConnectionPermitted(connectionRequest)) {
            next.connect(
                    null,
                    connectorContext,
                    connectionContext,
                    connectionRequest,
                    connectionState);
        }
        else {
            reject(
                    connectionContext,
                    connectionRequest);
        }
    }

    @Override
    public void reconnect(
            final ConnectionHandler next,
            final ConnectorContext connectorContext,
            final ConnectionContext connectionContext,
            final ReconnectionRequest reconnectionRequest,
            final ConnectionState connectionState,
            final InternalClient reconnectionClient,
            final ClientInfo originalDetails) {

        if (isConnectionPermitted(reconnectionRequest)) {
            next.reconnect(
                    null,
                    connectorContext,
                    connectionContext,
                    reconnectionRequest,
                    connectionState,
                    reconnectionClient,
                    originalDetails);
        }
        else {
            reject(
                    connectionContext,
                    reconnectionRequest);
        }
    }

    /**
     * Connect and reconnect both call this, so the result depends only on the request's connection
     * type, not on whether the request is new or a reconnection.
     */
    private boolean isConnectionPermitted(ConnectOrReconnectRequest connectionRequest) {
        return licenceChecks.verifyConnectionPermitted(connectionRequest.getConnectionType());
    }

    private static void reject(
            final ConnectionContext connectionContext,
            final ConnectOrReconnectRequest connectionRequest) {

        // The rejection always uses LICENSE_EXCEEDED, with the protocol version from the request
        // and the handshake from the connection context.
        connectionRejected(
                ResponseCode.LICENSE_EXCEEDED,
                connectionRequest.getProtocolVersion(),
                connectionContext.handshake());
    }
}
