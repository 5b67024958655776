/*
 * Gives the v4 inbound service handling what it needs for a cluster peer session: the session's
 * protocol version, its conversations from the service wiring and the client type. It also decodes
 * each request and passes it to the service receiver. It holds no state of its own.
 */
package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.api.internal.connection.ConnectionTypeProvider;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.v4.adapters.InboundServiceContext;

import java.io.IOException;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * V4 adapter context for cluster peer sessions.
 */
@Immutable
public final class ClusterPeerSessionServiceContext
        implements InboundServiceContext<ClusterPeerSession> {

    @Override
    public ProtocolVersion getProtocolVersion(ClusterPeerSession client) {
        return client.getProtocolVersion();
    }

    @Override
    public ConversationSet getConversations(ClusterPeerSession client) {
        return client.getServiceWiring().getConversations();
    }

    @Override
    public ClientType getClientType(ClusterPeerSession client) {
        // The result comes from ConnectionTypeProvider and does not depend on which session is
        // passed in.
        return ConnectionTypeProvider.clientType();
    }

    @Override
    public <C, R> CompletionStage<R> onRequest(
            int service,
            Service<C, R, ? super ClusterPeerSession> serviceReceiver,
            ClusterPeerSession client,
            IBytesInputStream messageReader,
            ReadSerialiser<C> deserialiser)
            throws IOException {

        // The request is decoded completely before dispatch; an IOException from decoding is
        // thrown to the caller instead of being put into the returned stage.
        C request = deserialiser.read(messageReader);

        return serviceReceiver.onRequest(client, request);
    }

    @Override
    public String toString() {
        return "Cluster peer session service context";
    }
}
