/*
 * Handles a peer's deregistration command. The caller's peer session ID and the conversation ID in
 * the request are passed to the services to remove the matching peer listener. The request then
 * completes at once with null, whether or not a listener was found.
 */
package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletionStage;

/**
 * The request handler used to deregister a {@link SessionEventListener} with a
 * cluster peer.
 *
 */
public final class PeerSessionEventDeregistrationService
    implements Service<ConversationId, Void, ClusterPeerSession> {

    private final ReplicationSessionEventServices theSessionEventServices;

    public PeerSessionEventDeregistrationService(
        ReplicationSessionEventServices sessionEventServices
    ) {
        theSessionEventServices = sessionEventServices;
    }

    @Override
    public CompletionStage<Void> onRequest(
        ClusterPeerSession peerSession,
        ConversationId cid
    ) {
        theSessionEventServices
            .deregisterPeerListener(peerSession.getSessionId(), cid);
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public String toString() {
        // Reports just the simple class name.
        return getClass().getSimpleName();
    }
}
