/*
 * Handles cluster peer sessions when replication is turned off by refusing every peer connection
 * attempt.
 */
package com.dortaria.diffusion.clients.manager;

import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.session.impl.InternalSessionId;

public class DisabledClusterPeerSessionManager implements ClusterPeerSessionManager {
    @Override
    public void acceptConnection(
        SessionConfig config,
        ConnectionRequest connectionRequest,
        MessageChannelFactory<MessageChannelListener> messageChannelFactory,
        InboundHandshake inboundHandshake,
        InternalSessionId sessionId) throws ParseHTTPException {
        // Ignores every argument and always throws, so no peer session is ever created and the
        // caller must handle the exception.
        throw new ParseHTTPException("Replication services are disabled");
    }
}
