/*
 * An immutable record of the per-connection data that each ConnectionHandler receives: the new
 * session's ID, the peer's IP address, a message channel factory and the inbound handshake.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;
import com.dortaria.diffusion.session.impl.InternalSessionId;

record ConnectionContext(
        InternalSessionId sessionId,
        String remoteIpAddress,
        MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelFactory,
        InboundHandshake handshake) {
}
