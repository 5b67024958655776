/*
 * Declares the entry points for establishing client sessions: connect for a new session and
 * reconnect for resuming one, plus access to the session registry and the session id generator.
 * Both calls take the connector configuration, a version string, a message channel factory and the
 * inbound handshake, but only connect is given an InternalSessionId.
 */
package com.dortaria.diffusion.clients.manager;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;
import com.dortaria.diffusion.session.impl.InternalSessionId;

public interface ClientManager {

    ClientSessions getClientSessions();

    SessionIdGenerator getSessionIdGenerator();

    void connect(
        ConnectorConfig connectorConfig,
        ConnectionRequest connectionRequest,
        String versionString,
        MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelFactory,
        InboundHandshake handshake,
        InternalSessionId internalSessionId);

    void reconnect(
        ConnectorConfig connectorConfig,
        ReconnectionRequest reconnectionRequest,
        String versionString,
        MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelFactory,
        InboundHandshake handshake);
}
