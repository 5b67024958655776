/*
 * Forwards a missing-topic notification to one cluster peer by sending a MissingTopicEvent to that
 * peer's PEER_HANDLE_MISSING_TOPIC service, a service that accepts such events as
 * PeerHandleMissingTopicService does.
 */
package com.dortaria.diffusion.replication.missingtopics;

import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEvent;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link MissingTopicNotifier} that forwards the notification
 * to the supplied peer via a {@link MissingTopicEvent}.
 */
@Immutable
public final class ReplicationMissingTopicNotifier
        implements MissingTopicNotifier {

    private final ClusterPeerConnection peer;

    /**
     * Constructor.
     *
     * @param peer the peer
     */
    public ReplicationMissingTopicNotifier(ClusterPeerConnection peer) {
        this.peer = peer;
    }

    @Override
    public CompletableFuture<Void> notify(
            InternalTopicSelector selector,
            Map<String, String> sessionProperties,
            List<String> serverNames,
            List<Long> serverIds) {
        // The service is looked up on every call; if the peer's locator returns null, the
        // notification is dropped without error.
        final ServiceReference<MissingTopicEvent, Void> serviceReference =
                this.peer.getServiceLocator().obtainService(
                        ServerServices.PEER_HANDLE_MISSING_TOPIC);
        if (serviceReference != null) {
            // The selector travels as its expression string, so the receiving peer parses it
            // again; the server names and ids are sent as given and carry the forwarding chain.
            serviceReference.sendCommand(
                    new MissingTopicEvent(
                            selector.getExpression(),
                            sessionProperties,
                            serverNames,
                            serverIds));
        }
        // Returns an already-completed future whether or not a command was sent; the result of
        // sendCommand is not awaited.
        return ConcurrencyUtilities.nullCompletedFuture();
    }

}
