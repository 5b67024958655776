/*
 * Declares how a connection from a cluster peer is accepted, given the session configuration, the
 * connection request, a message channel factory, the inbound handshake and the session id. An
 * implementation may refuse the connection by throwing ParseHTTPException.
 */
package com.dortaria.diffusion.clients.manager;

import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.session.impl.InternalSessionId;

public interface ClusterPeerSessionManager {

    void acceptConnection(
        SessionConfig config,
        ConnectionRequest connectionRequest,
        MessageChannelFactory<MessageChannelListener> messageChannelFactory,
        InboundHandshake inboundHandshake,
        InternalSessionId sessionId) throws ParseHTTPException;
}
