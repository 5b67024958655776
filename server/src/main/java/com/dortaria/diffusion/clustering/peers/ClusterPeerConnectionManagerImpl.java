/*
 * Keeps one connection object per remote cluster member, keyed by UUID, plus a separate local
 * connection. The member with the lexicographically smaller UUID opens an outbound connection when
 * it learns of a join, and the other member accepts that connection as inbound, so each pair of
 * members has exactly one connection. Joins and leaves arrive through the membership listener
 * registered in start, inbound session openings and closures arrive through the session-listener
 * methods, and connect and disconnect events from every peer connection are relayed to the
 * registered listeners. Random peer selection takes member sets from the routing registry and
 * keeps only members present in the map.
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
 * Manages all connections to peers.
 *
 */
@ThreadSafe
public final class ClusterPeerConnectionManagerImpl implements
    ClusterPeerConnectionManager,
    ClusterPeerSessionListener,
    ClusterPeerConnectionListener,
    Startable {

    private static final Logger LOG = I18nLogger.getLogger(ClusterPeerConnectionManager.class);

    /**
     * Keys are member UUIDs; the local member is never stored here and is served by
     * localPeerConnection instead.
     */
    private final ConcurrentMap<String, ControllableClusterPeerConnection> peers = new ConcurrentHashMap<>(16, 0.8f, 1);
    private final ClusterService clusterService;
    private final OutboundClusterPeerSessionFactory sessionFactory;
    private final ClusterMember localMember;
    private final ScheduledExecutorService backgroundThreadPool;
    private final LocalPeerConnection localPeerConnection;
    private final DisconnectedServiceLocator disconnectedServiceLocator;
    private final ReplicationSessionPartitionClaimer partitionClaimer;
    private final ClusterHandlerRoutingRegistry clusterHandlerRoutingRegistry;
    /**
     * A copy-on-write list, so listeners can be added while events are being delivered.
     */
    private final ListenerSupport<ClusterPeerConnectionListener> listenerSupport = new COWListListenerSupport<>();

    /**
     * Constructor.
     *
     * @param clusterService the cluster service implementation.
     * @param localMember the local cluster member.
     * @param sessionFactory the outbound session factory.
     * @param threadPools the thread pools.
     * @param commandServices the command services.
     * @param disconnectedServiceLocator the disconnected service locator.
     * @param partitionClaimer the partition claimer.
     * @param diffusionQuorumListener the quorum listener.
     * @param clusterHandlerRoutingRegistry the cluster handler routing registry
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
        ClusterHandlerRoutingRegistry clusterHandlerRoutingRegistry) {
        this.localMember = localMember;

        this.clusterService = clusterService;
        this.sessionFactory = sessionFactory;
        this.backgroundThreadPool = threadPools.getBackgroundThreadPool();
        // Built here from the common registry and kept out of peers, so it is never counted as a
        // peer or closed by stop.
        this.localPeerConnection = new LocalPeerConnection(localMember, commandServices.getCommonRegistry());
        this.disconnectedServiceLocator = disconnectedServiceLocator;
        this.partitionClaimer = partitionClaimer;
        this.clusterHandlerRoutingRegistry = clusterHandlerRoutingRegistry;
    }


    @Override
    public void start() {
        // Joins are handled only after this listener is registered, so peers are created only once
        // start has run.
        clusterService.addMembershipListener(new ClusterService.ClusterMembershipListener() {
            @Override
            public void onMemberJoin(ClusterMember clusterMember) {
                LOG.debug("Server information received for cluster member {}", clusterMember);
                // Only the member with the smaller UUID creates the connection; the other member
                // waits for the inbound session.
                if (outboundConnectionRequired(clusterMember)) {
                    LOG.debug(
                        "Creating outbound connection to cluster member {} from {}", clusterMember, localMember);
                    final OutboundPeerConnection newPeer =
                        new OutboundPeerConnection(
                            disconnectedServiceLocator,
                            sessionFactory,
                            backgroundThreadPool,
                            clusterMember,
                            partitionClaimer,
                            ClusterPeerConnectionManagerImpl.this);
                    // putIfAbsent makes a second join for the same UUID fail with an exception
                    // instead of replacing a running connection; the rejected peer is never
                    // started.
                    final ControllableClusterPeerConnection existing =
                        peers.putIfAbsent(clusterMember.getUuid(), newPeer);
                    if (existing != null) {
                        throw new IllegalStateException("The join of " + newPeer + " conflicted with " + existing);
                    }
                    // Started only after it has won the map slot.
                    newPeer.start();
                }
            }

            @Override
            public void onMemberLeave(ClusterMember clusterMember) {
                // The entry is removed before closing, so lookups stop finding it; closing with
                // PEER_REMOVED_FROM_CLUSTER makes the connection try to claim the lost partitions.
                // A member without an entry is ignored.
                final ControllableClusterPeerConnection peer = peers.remove(clusterMember.getUuid());
                if (peer != null) {
                    peer.close(ClusterPeerSession.CloseReason.PEER_REMOVED_FROM_CLUSTER);
                }
            }
        });
    }

    @Override
    public void stop() {
        // Each connection is closed but left in the map.
        peers.values().forEach(c -> c.close(ClusterPeerSession.CloseReason.SERVER_SHUTTING_DOWN));
    }

    @Override
    public Consumer<ClusterPeerSession> onInboundClusterPeerConnection(ClusterMember clusterMember) {
        // Accepts only members whose UUID is not greater than the local one, and never the local
        // member itself: with local "b", a connection from "a" is accepted, but one from "c" is
        // rejected because "b" must connect to "c".
        if (!outboundConnectionRequired(clusterMember) && !clusterMember.equals(localMember)) {
            final InboundPeerConnection newPeer =
                new InboundPeerConnection(disconnectedServiceLocator, clusterMember, partitionClaimer, this);
            final ControllableClusterPeerConnection existingPeer = peers.putIfAbsent(
                clusterMember.getUuid(), newPeer);
            // The first inbound session creates and starts the connection; later reconnections
            // from the same member reuse the existing InboundPeerConnection and its tracked state.
            if (existingPeer == null) {
                newPeer.start();
                return newPeer::onInboundConnection;
            }
            else if (existingPeer instanceof InboundPeerConnection) {
                return ((InboundPeerConnection) existingPeer)::onInboundConnection;
            }
            else {
                // An outbound entry under this UUID would break the UUID ordering rule, so this is
                // treated as impossible.
                throw new AssertionError("Received connection request from " + clusterMember + ", "
                                             + "but peers contains " + existingPeer);
            }
        }
        else {
            LOG.warn("CLUSTER_MEMBER_UNEXPECTED_CONNECTION", clusterMember);
            throw new IllegalStateException("Unexpected connection attempt from " + clusterMember);
        }
    }

    /**
     * Whether this server should connect to the given cluster member, order determined lexicographically by the
     * UUID.
     *
     * @param clusterMember the cluster member
     * @return true if this server should establish an outbound connection to the given cluster member.
     */
    private boolean outboundConnectionRequired(ClusterMember clusterMember) {
        // Uses String.compareTo, so the order is character by character: "a1" < "b0" and "a" <
        // "ab".
        return localMember.getUuid().compareTo(clusterMember.getUuid()) < 0;
    }

    @Override
    public void onClusterPeerSessionClosed(ClusterPeerSession client, Throwable cause) {
        // Looked up by the UUID of the member that opened the session; null means the member has
        // already left, and the closure is ignored.
        final ControllableClusterPeerConnection connection =
                getConnection(client.getEstablishingClusterMember().getUuid());
        if (connection instanceof InboundPeerConnection) {
            final InboundPeerConnection peer = (InboundPeerConnection) connection;
            peer.onInboundDisconnection(client, cause);
        }
        else if (connection != null) {
            throw new AssertionError(
                "Closing message channel for an inbound peer session " + client
                + ", but peers contains " + connection);
        }
    }

    @Override
    public int getClusterSize() {
        // Counts only peers that are currently connected, plus one for the local server: two known
        // peers with one connected give 2.
        return  (int) peers.values().stream().filter(ControllableClusterPeerConnection::isActive).count() + 1;
    }

    @Override
    public ClusterPeerConnection getConnection(ClusterMember clusterMember) {
        // The local member has no map entry, so it must be resolved here before the UUID lookup.
        if (clusterMember.equals(localMember)) {
            return localPeerConnection;
        }

        return getConnection(clusterMember.getUuid());
    }

    @Override
    public ControllableClusterPeerConnection getConnection(String uuid) {
        return peers.get(uuid);
    }

    /**
     * Returns null when the registry has no set or when none of its UUIDs has a connection;
     * otherwise it picks uniformly among the known ones. For example, with {a, b, c} and only a
     * and c in peers, it returns a or c. The pick may still be disconnected, and the local member
     * is never chosen.
     */
    private ControllableClusterPeerConnection randomConnection(Set<String> uuids) {
        if (uuids == null) {
            return null;
        }

        List<String> activeServers = uuids.stream().filter(peers::containsKey).collect(Collectors.toList());

        if (activeServers.isEmpty()) {
            return null;
        }

        return getConnection(
            activeServers.get(ThreadLocalRandom.current().nextInt(activeServers.size())));
    }

    @Override
    public ClusterPeerConnection pickPeerConnectionWithPathScopeHandler(
        ServiceDefinition<?, ?> serviceDefinition,
        String path) {
        return randomConnection(
            clusterHandlerRoutingRegistry.getPeersWithRegisteredPathScopeHandler(serviceDefinition, path));
    }

    @Override
    public ClusterPeerConnection pickPeerConnectionWithGlobalScopeHandler(ServiceDefinition<?, ?> serviceDefinition) {
        return randomConnection(
            clusterHandlerRoutingRegistry.getPeersWithRegisteredGlobalScopeHandler(serviceDefinition));
    }

    @Override
    public LocalPeerConnection getLocalConnection() {
        return this.localPeerConnection;
    }

    @Override
    public ClusterMember getLocalMember() {
        return this.localMember;
    }

    @Override
    public Collection<ClusterPeerConnection> getPeerConnections() {
        // A copy, so callers can iterate while peers join and leave.
        return new ArrayList<>(peers.values());
    }

    @Override
    public Collection<ClusterPeerConnection> getConnections() {
        // The local connection is first, followed by a snapshot of the peers.
        return Stream.concat(Stream.of(localPeerConnection), peers.values().stream()).collect(Collectors.toList());
    }

    @Override
    public void addClusterPeerConnectionListener(ClusterPeerConnectionListener listener) {
        listenerSupport.add(listener);
    }

    @Override
    public void onClusterPeerConnected(ControllableClusterPeerConnection connection) {
        // Each peer connection reports to this manager, which passes the event on to every
        // registered listener.
        listenerSupport.apply(ClusterPeerConnectionListener::onClusterPeerConnected, connection);
    }

    @Override
    public void onClusterPeerDisconnected(ControllableClusterPeerConnection connection, Throwable cause) {
        listenerSupport.apply(ClusterPeerConnectionListener::onClusterPeerDisconnected, connection, cause);
    }
}
