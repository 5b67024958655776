/*
 * Forwards connect and reconnect calls unchanged to the supplied next handler, and provides a
 * shared helper that logs a rejection and answers the inbound handshake with it. Subclasses
 * override connect or reconnect to do their own checks. They then either call the next handler
 * onward or end the attempt through connectionRejected.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implementation of methods for {@link ConnectionHandler}.
 */
abstract class AbstractConnectionHandler implements ConnectionHandler {

    /**
     * Static logger, so the static connectionRejected helper can use it for every subclass;
     * rejections are logged only at debug level.
     */
    private static final Logger LOG = LoggerFactory.getLogger(AbstractConnectionHandler.class);

    /**
     * Does no work of its own: the request is passed straight to next, with null given as that
     * handler's own next argument.
     */
    @Override
    public void connect(
            ConnectionHandler next,
            ConnectorContext connectorContext,
            ConnectionContext connectionContext,
            ConnectionRequest connectionRequest,
            ConnectionState connectionState) {

        next.connect(
                null,
                connectorContext,
                connectionContext,
                connectionRequest,
                connectionState);
    }

    /**
     * Same pass-through as connect, also carrying the reconnecting client and its original details
     * unchanged.
     */
    @Override
    public void reconnect(
            ConnectionHandler next,
            ConnectorContext connectorContext,
            ConnectionContext connectionContext,
            ReconnectionRequest reconnectionRequest,
            ConnectionState connectionState,
            InternalClient reconnectionClient,
            ClientInfo originalDetails) {

        next.reconnect(
                null,
                connectorContext,
                connectionContext,
                reconnectionRequest,
                connectionState,
                reconnectionClient,
                originalDetails);
    }

    /**
     * Builds a response from the negotiated protocol and the response code and sends it on the
     * handshake; nothing is forwarded, so callers return after calling it, as the loopback check
     * in AuthenticateConnection does.
     */
    protected static void connectionRejected(
            ResponseCode responseCode,
            ProtocolVersion negotiatedProtocol,
            InboundHandshake handshake) {
        LOG.debug("Rejecting connection: {}", responseCode);

        handshake.respond(ConnectionResponse.createResponse(
                negotiatedProtocol,
                responseCode));
    }

}
