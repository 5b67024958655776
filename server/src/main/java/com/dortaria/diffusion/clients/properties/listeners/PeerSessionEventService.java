/*
 * Receives session event batches sent by a peer. It passes them, with the sending peer session's
 * ID, to the services, which route them to the registration keyed by that session and
 * conversation. If no listener matches, NoSuchConversationException propagates out of
 * safeOnRequest. Otherwise the request completes at once with null.
 */
package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.receiver.AbstractService;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletionStage;

/**
 * Service that receives session event batches from other servers.
 *
 */
public final class PeerSessionEventService
    extends AbstractService<
                SessionPropertiesEventBatch,
                Void,
                ClusterPeerSession> {

    private final ReplicationSessionEventServices theSessionEventServices;

    public PeerSessionEventService(
        ReplicationSessionEventServices sessionEventServices
    ) {
        theSessionEventServices = sessionEventServices;
    }

    @Override
    public CompletionStage<Void> safeOnRequest(
        ClusterPeerSession session,
        SessionPropertiesEventBatch events
    ) throws NoSuchConversationException {
        theSessionEventServices.onEventsFromPeer(session.getSessionId(), events);
        return ConcurrencyUtilities.nullCompletedFuture();
    }
}
