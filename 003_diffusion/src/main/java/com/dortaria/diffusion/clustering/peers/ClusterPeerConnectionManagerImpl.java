/*
 * Keeps one peer connection per remote cluster member, keyed by member UUID, and uses UUID order
 * to decide which side of each pair dials: the member whose UUID sorts first opens an outbound
 * connection when the cluster service reports a join, and the other side accepts it as an inbound
 * session. The membership listener registered in start creates and starts peers on join, and
 * removes and closes them on leave. Inbound session opens and closes are passed to the matching
 * InboundPeerConnection. Each peer reports connection changes back to this object as its
 * ClusterPeerConnectionListener, and those events are forwarded to every registered listener. The
 * local member is served by a separate LocalPeerConnection that is never put in the peers map.
 */
package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.clients.ClusterPeerConnectionCommandServices;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSessionListener;
import com.dortaria.diffusion.clustering.clients.OutboundClusterPeerSessionFactory;
import com.dortaria.diffusion.clustering.routing.ClusterHandlerRoutingRegistry;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.replication.ClusterService;
import com.dortaria.diffusion.replication.hazelcast.DiffusionQuorumListener;
import com.dortaria.diffusion.replication.partitions.ReplicationSessionPartitionClaimer;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of the Cluster Peer Connection Manager.
 *
 */
@ThreadSafe
public final class ClusterPeerConnectionManagerImpl
    implements ClusterPeerConnectionManager, ClusterPeerSessionListener, ClusterPeerConnectionListener, Startable {

    /**
     * The logger is obtained for the ClusterPeerConnectionManager interface rather than this
     * class, so log output from here appears under the interface's name.
     */
    private static final Logger LOG = I18nLogger.getLogger(ClusterPeerConnectionManager.class);

    /**
     * Map from UUID to Peer connections. The peers can be in any state;
     * this map is just used to ensure that we have only one connection to
     * each peer.
     */
    private final ConcurrentMap<String, ControllableClusterPeerConnection> peers =
            new ConcurrentHashMap<>(16, 0.8f, 1);

    private final ClusterService clusterService;

    private final OutboundClusterPeerSessionFactory sessionFactory;

    private final ClusterMember localMember;

    private final ScheduledExecutorService backgroundThreadPool;

    /**
     * The fake PeerConnection corresponding to the local member.
     */
    private final LocalPeerConnection localPeerConnection;

    private final DisconnectedServiceLocator disconnectedServiceLocator;

    private final ReplicationSessionPartitionClaimer partitionClaimer;

    private final ClusterHandlerRoutingRegistry clusterHandlerRoutingRegistry;

    /**
     * Copy-on-write list of downstream listeners; onClusterPeerConnected and
     * onClusterPeerDisconnected relay each peer's events to every entry.
     */
    private final ListenerSupport<ClusterPeerConnectionListener>
        listenerSupport = new COWListListenerSupport<>();

    /**
     * Constructor.
     *
     * @param clusterService the cluster service, which will notify us of new cluster members
     * @param localMember the local member
     * @param sessionFactory the factory with which to open outbound sessions
     * @param threadPools the common thread pools
     * @param commandServices raw command services connection registry
     * @param disconnectedServiceLocator a service locator that can be used when there
     *   is no connection
     * @param partitionClaimer the partition claimer to use upon disconnection
     * @param diffusionQuorumListener listener for quorum status changes
     * @param clusterHandlerRoutingRegistry the routing logic
     */
    public ClusterPeerConnectionManagerImpl(
        ClusterService clusterService,
        ClusterMember localMember,
        OutboundClusterPeerSessionFactory sessionFactory,
        CommonThreadPools threadPools,
        ClusterPeerConnectionCommandServices commandServices,
        DisconnectedServiceLocator disconnectedServiceLocator,
        ReplicationSessionPartitionClaimer partitionClaimer,
        DiffusionQuorumListener diffusionQuorumListener,
        ClusterHandlerRoutingRegistry clusterHandlerRoutingRegistry
        ) {

        this.localMember = localMember;

        this.clusterService = clusterService;
        this.sessionFactory = sessionFactory;
        // Every OutboundPeerConnection created here shares this pool for its first connect attempt
        // and for its back-off retries.
        this.backgroundThreadPool = threadPools.getBackgroundThreadPool();

        // Built once from the common command registry. getConnection returns it for the local
        // member, and getConnections always lists it first.
        localPeerConnection = new LocalPeerConnection(localMember, commandServices.getCommonRegistry());
        this.disconnectedServiceLocator = disconnectedServiceLocator;

        this.partitionClaimer = partitionClaimer;
        this.clusterHandlerRoutingRegistry = clusterHandlerRoutingRegistry;
    }

    @Override
    public void start() {
        // Outbound connections are created only by this listener, so members that join before
        // start is called get no peer from this manager.
        clusterService.addMembershipListener(
            new ClusterService.ClusterMembershipListener() {

                @Override
                public void onMemberJoin(ClusterMember clusterMember) {
                    LOG.debug("Server information received for cluster member {}", clusterMember);
                    // Only the member whose UUID sorts first dials. For example, with local "a1"
                    // and joiner "b2", "a1".compareTo("b2") is negative, so this side connects,
                    // and "b2" accepts "a1" only as inbound.
                    if (outboundConnectionRequired(clusterMember)) {
                        LOG.debug(
                            "Creating outbound connection to cluster member {} from {}",
                            clusterMember,
                            localMember);
                        final OutboundPeerConnection newPeer =
                            new OutboundPeerConnection(
                                disconnectedServiceLocator,
                                sessionFactory,
                                backgroundThreadPool,
                                clusterMember,
                                partitionClaimer,
                                ClusterPeerConnectionManagerImpl.this);

                        // putIfAbsent checks and inserts in one atomic step. A second join for a
                        // UUID that is still mapped therefore fails with IllegalStateException and
                        // does not leave two connections to one member.
                        final ControllableClusterPeerConnection existing =
                            peers.putIfAbsent(clusterMember.getUuid(), newPeer);

                        if (existing != null) {
                            throw new IllegalStateException("The join of " + newPeer + " conflicted with " + existing);
                        }

                        // The peer is started only after it is in the map, so getConnection
                        // already returns it by the time its first connect attempt runs.
                        newPeer.start();
                    }
                }

                @Override
                public void onMemberLeave(ClusterMember clusterMember) {
                    // Removing before closing frees the UUID, so a later rejoin can insert a fresh
                    // peer. Close clears the peer's running flag, so late connect or disconnect
                    // callbacks on the old object are ignored.
                    final ControllableClusterPeerConnection peer =
                        peers.remove(clusterMember.getUuid());

                    if (peer != null) {
                        peer.close();
                    }
                }
            });
    }

    @Override
    public void stop() {
        // do nothing
    }

    /**
     * Called when a new peer connects inbound.
     * If an inbound connection with this peer is allowed, a callback for the
     * new session is returned.
     *
     * @param clusterMember the associated cluster member
     * @return a callback to be called with the inbound session
     * @throws IllegalStateException if inbound connections from this member are not expected
     */
    @Override
    public Consumer<ClusterPeerSession> onInboundClusterPeerConnection(ClusterMember clusterMember) {
        // Inbound is accepted only from a member whose UUID sorts after the local one, the mirror
        // of the outbound rule. The local member's own UUID compares equal, which is why it is
        // excluded explicitly.
        if (!outboundConnectionRequired(clusterMember) && !clusterMember.equals(localMember)) {
            final InboundPeerConnection newPeer =
                new InboundPeerConnection(
                    disconnectedServiceLocator,
                    clusterMember,
                    partitionClaimer,
                    this);

            final ControllableClusterPeerConnection existingPeer =
                peers.putIfAbsent(clusterMember.getUuid(), newPeer);

            // The first inbound session from a member creates and starts its peer. Later sessions
            // from the same member, such as reconnects, are handed to the InboundPeerConnection
            // already mapped. Under the UUID rule an outbound peer can never be mapped for this
            // member, hence the AssertionError.
            if (existingPeer == null) {
                newPeer.start();
                return newPeer::onInboundConnection;
            } else if (existingPeer instanceof InboundPeerConnection) {
                return ((InboundPeerConnection) existingPeer)::onInboundConnection;
            } else {
                throw new AssertionError(
                    "Received connection request from "
                        + clusterMember
                        + ", but peers contains "
                        + existingPeer);
            }

        } else {
            // The warning is logged before the throw so that the rejected member is recorded even
            // if the caller discards the exception.
            LOG.warn("CLUSTER_MEMBER_UNEXPECTED_CONNECTION", clusterMember);
            throw new IllegalStateException("Unexpected connection attempt from " + clusterMember);
        }
    }

    private boolean outboundConnectionRequired(ClusterMember clusterMember) {
        // Plain lexicographic String comparison on the UUIDs. Equal UUIDs give 0 and so never
        // require an outbound connection.
        return localMember.getUuid().compareTo(clusterMember.getUuid()) < 0;
    }

    @Override
    public void onClusterPeerSessionClosed(ClusterPeerSession client, Throwable cause) {
        // The peer is looked up by the UUID of the member that established the session. A null
        // result, for example after onMemberLeave has already removed the peer, is ignored. Any
        // non-inbound peer is treated as an impossible state.
        final ControllableClusterPeerConnection connection = getConnection(
            client.getEstablishingClusterMember().getUuid());

        if (connection instanceof InboundPeerConnection) {
            final InboundPeerConnection peer = (InboundPeerConnection) connection;
            peer.onInboundDisconnection(client, cause);
        } else if (connection != null) {
            throw new AssertionError(
                "Closing message channel for an inbound peer session "
                + client
                + ", but peers contains "
                + connection);
        }
    }

    @Override
    public int getClusterSize() {
        // Counts only peers whose session is currently connected, plus one for the local member.
        // For example, three mapped peers with two of them active give a size of 3.
        return (int) (peers.values().stream()
            .filter(ControllableClusterPeerConnection::isActive)
            .count() + 1);
    }

    @Override
    public ClusterPeerConnection getConnection(final ClusterMember clusterMember) {
        if (clusterMember.equals(localMember)) {
            return localPeerConnection;
        } else {
            return getConnection(clusterMember.getUuid());
        }
    }

    /**
     * @param uuid member identifier
     * @return the PeerConnection with the given uuid.
     */
    @Override
    public ControllableClusterPeerConnection getConnection(final String uuid) {
        return peers.get(uuid);
    }

    /**
     * Returns null for a null set, or when none of the given UUIDs is mapped. Being present in the
     * peers map is the only filter, so the chosen peer may be disconnected at that moment.
     */
    private ControllableClusterPeerConnection randomConnection(Set<String> uuids) {

        if (uuids == null) {
            return null;
        }

        final List<String> activeServers =
                uuids.stream()
                    .filter(peers::containsKey)
                    .collect(Collectors.toList());

        if (activeServers.isEmpty()) {
            return null;
        }

        // Uniform choice among the mapped UUIDs. For example, with two candidates, nextInt(2)
        // picks index 0 or 1 with equal chance.
        return getConnection(
            activeServers.get(ThreadLocalRandom.current().nextInt(activeServers.size())));
    }

    @Override
    public ClusterPeerConnection pickPeerConnectionWithPathScopeHandler(
        ServiceDefinition<?,?> serviceDefinition, String path) {
        // Candidates come from the routing registry for this service and path. The result is null
        // when no mapped peer has a matching handler.
        return randomConnection(
            clusterHandlerRoutingRegistry.getPeersWithRegisteredPathScopeHandler(serviceDefinition, path));
    }

    @Override
    public ClusterPeerConnection pickPeerConnectionWithGlobalScopeHandler(
        ServiceDefinition<?,?> serviceDefinition) {
        // Same selection as the path-scoped lookup, but the candidates are the peers with a
        // global-scope handler for the service.
        return randomConnection(
            clusterHandlerRoutingRegistry.getPeersWithRegisteredGlobalScopeHandler(serviceDefinition));
    }

    @Override
    public LocalPeerConnection getLocalConnection() {
        return localPeerConnection;
    }

    @Override
    public Collection<ClusterPeerConnection> getPeerConnections() {
        // Returns a snapshot copy, so callers can hold or change it without affecting the live
        // map. The local connection is not included.
        return new ArrayList<>(peers.values());
    }

    @Override
    public Collection<ClusterPeerConnection> getConnections() {
        // Unlike getPeerConnections, this includes the local connection, placed ahead of the
        // remote peers.
        return Stream.concat(
            Stream.of(localPeerConnection),
            peers.values().stream())
            .collect(Collectors.toList());
    }

    @Override
    public void addClusterPeerConnectionListener(ClusterPeerConnectionListener listener) {
        listenerSupport.add(listener);
    }

    @Override
    public void onClusterPeerConnected(ControllableClusterPeerConnection connection) {
        // Called by each peer's handleConnection and relayed unchanged to all downstream
        // listeners.
        listenerSupport.apply(ClusterPeerConnectionListener::onClusterPeerConnected, connection);
    }

    @Override
    public void onClusterPeerDisconnected(ControllableClusterPeerConnection connection, Throwable cause) {
        // Called on peer disconnection or close, with the cause (null when the peer was closed),
        // and relayed to all downstream listeners.
        listenerSupport.apply(ClusterPeerConnectionListener::onClusterPeerDisconnected, connection, cause);
    }
}
