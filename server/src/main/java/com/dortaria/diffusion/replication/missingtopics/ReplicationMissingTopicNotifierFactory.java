/*
 * Extends the missing-topic notifier factory so that, on a cluster member, a request that no
 * handler on this server can take goes to a cluster peer. create asks the superclass first; only
 * when that gives null and a peer connection manager has been set does it pick a peer with a
 * handler for the selector's path prefix and wrap that connection in a
 * ReplicationMissingTopicNotifier. The manager arrives after construction through
 * setClusterPeerConnectionManager, so until then the factory behaves exactly like its base.
 */
package com.dortaria.diffusion.replication.missingtopics;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactoryImpl;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.peers.NeedsClusterPeerConnectionManager;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.fanout.FanOutMissingTopicNotifiers;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.servers.RemoteServerMissingTopicNotifiers;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;
import java.util.function.Function;

/**
 * Creates missing topic notifiers for a cluster member: when no handler on
 * this server is notified, a cluster peer with a handler for the path is.
 */
public final class ReplicationMissingTopicNotifierFactory
        extends MissingTopicNotifierFactoryImpl
        implements NeedsClusterPeerConnectionManager {

    /**
     * Null until set after construction; volatile so that a value set on one thread is seen by
     * create on any other.
     */
    private volatile ClusterPeerConnectionManager clusterPeerConnectionManager;

    /**
     * Constructor.
     *
     * @param controlRegistry the control registry
     * @param controlLoadBalancerPool the load balancers of the control sessions
     * @param fanoutNotifiers the fan-out notifiers
     * @param remoteServerNotifiers the remote server notifiers
     */
    public ReplicationMissingTopicNotifierFactory(
        ControlRegistry controlRegistry,
        StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool,
        FanOutMissingTopicNotifiers fanoutNotifiers,
        RemoteServerMissingTopicNotifiers remoteServerNotifiers) {
        // All construction wiring belongs to the superclass; this class adds only the peer
        // fallback.
        super(controlRegistry, controlLoadBalancerPool, fanoutNotifiers, remoteServerNotifiers);
    }

    @Override
    public void setClusterPeerConnectionManager(ClusterPeerConnectionManager clusterPeerConnectionManager) {
        this.clusterPeerConnectionManager = clusterPeerConnectionManager;
    }

    @Override
    protected MissingTopicNotifier create(
        SessionId origin,
        SessionId handlingSession,
        InternalTopicSelector selector,
        Function<InternalTopicSelector, List<Topic>> topicResolver) {
        // Local handlers are tried first, so a handler on this server always wins over one on a
        // peer.
        final MissingTopicNotifier local = super.create(origin, handlingSession, selector, topicResolver);
        // Read once into a local so the null check and the use below see the same value.
        final ClusterPeerConnectionManager peers = clusterPeerConnectionManager;
        // Returns the local notifier when there is one, or null when there is none and the peer
        // manager is not yet set.
        if (local != null || peers == null) {
            return local;
        }
        // Picks among peers that registered a missing-topic handler whose path scope covers the
        // selector's path prefix; null if none did.
        final ClusterPeerConnection peer =
            peers.pickPeerConnectionWithPathScopeHandler(ServerServices.PEER_HANDLE_MISSING_TOPIC, selector.getPathPrefix());
        // No suitable peer yields null, the same result as having no handler anywhere.
        return peer == null ? null : new ReplicationMissingTopicNotifier(peer);
    }
}
