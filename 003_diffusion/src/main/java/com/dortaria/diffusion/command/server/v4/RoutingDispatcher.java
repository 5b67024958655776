/*
 * Sends commands from this server to other cluster members over peer connections. The target is
 * the owner of a path, the owner of a partition id (given directly or taken from an update stream
 * id), or every connected peer. Single-target routes resolve a ClusterMember through
 * ClusterRouting and look up its peer connection. They then either pass pre-serialised command
 * bytes with a session description, or send a typed command through the connection's service
 * locator. Broadcasts gather per-peer results and retry on a background pool until the reported
 * partition counts cover every Hazelcast partition. Routing failures come back as failed futures
 * carrying ClusterRoutingException, not as thrown exceptions.
 */
package com.dortaria.diffusion.command.server.v4;

import com.hazelcast.core.HazelcastInstance;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.features.ClusterRoutingException;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.clients.ClusterPeerConnectionCommandServices;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.routing.ClusterRouting;
import com.dortaria.diffusion.command.commands.routing.AbstractBroadcastToAllPartitionsResult;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.commands.routing.SessionDescriptionImpl;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.server.dispatch.DispatchToAllPartitions;
import com.dortaria.diffusion.command.server.dispatch.DispatchToPartitionOwner;
import com.dortaria.diffusion.command.server.dispatch.DispatchToPathOwner;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipalImpl;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * A service for sending commands to other peers within the cluster.
 * <P>
 * Commands will be routed to the owner of a path, to the owner of a pre-calculated partition id,
 * or to all cluster members.
 * <P>
 * Uses the cluster peer connections between servers within the cluster.
 */
public final class RoutingDispatcher implements
        DispatchToPathOwner,
        DispatchToAllPartitions,
        DispatchToUpdateStreamId,
        DispatchToPartitionOwner {
    /**
     * Delay in milliseconds before each broadcast retry, read once from a system property with a
     * default of 500; together with the retry limit it sets how long a broadcast keeps trying.
     */
    private static final long BROADCAST_BACKOFF_MS =
            Long.getLong("diffusion.clustering.broadcast.retry.backoff", 500);
    // Allow retries for roughly 30 seconds
    private static final int BROADCAST_RETRIES =
            Integer.getInteger("diffusion.clustering.broadcast.retry.limit", 60);
    /**
     * Session id given to every description that resolveSessionDescription builds from the calling
     * thread's principal, since that path has no originating session.
     */
    private static final InternalSessionId NULL_SESSION_ID = new SessionIdImpl(0, 0);
    private static final I18nLogger LOG = I18nLogger.getLogger(RoutingDispatcher.class);

    private final ClusterRouting clusterRouting;
    private final ClusterPeerConnectionManager peerManager;
    private final ClusterPeerConnectionCommandServices commandServices;
    private final SerialisationContext serialisationContext;
    /**
     * Partition count read once in the constructor; a broadcast attempt counts as complete only
     * when the partitions reported by peers add up to at least this number.
     */
    private final int numberOfPartitions;
    /**
     * Scheduler used only to run delayed broadcast retries.
     */
    private final ScheduledExecutorService backgroundThreadPool;

    /**
     * Constructor.
     *
     * @param clusterRouting service calculating path and partition ownership
     * @param peerManager control manager for cluster peer connections
     * @param commandServices deserialisers for commands received from peers
     * @param serialisationContext context for serialisation
     * @param hazelcastInstance Hazelcast instance
     * @param commonThreadPools common thread pools
     */
    public RoutingDispatcher(
            ClusterRouting clusterRouting,
            ClusterPeerConnectionManager peerManager,
            ClusterPeerConnectionCommandServices commandServices,
            SerialisationContext serialisationContext,
            HazelcastInstance hazelcastInstance,
            CommonThreadPools commonThreadPools) {
        this.clusterRouting = clusterRouting;
        this.peerManager = peerManager;
        this.commandServices = commandServices;
        this.serialisationContext = serialisationContext;
        numberOfPartitions = hazelcastInstance.getPartitionService().getPartitions().size();
        backgroundThreadPool = commonThreadPools.getBackgroundThreadPool();
    }

    /**
     * Forwards already-serialised bytes together with the caller's session to the path owner, so
     * the peer receives both the command and the session it was issued for.
     */
    @Override
    public <C, R> CompletableFuture<R> forwardToPathOwner(
            int serviceId,
            ReadSerialiser<R> responseSerialiser,
            CommandService<C, R, ? super SessionDescription> service,
            SessionDescription session,
            IBytes commandBytes,
            C command,
            String path) {
        ClusterMember clusterMember = clusterRouting.routeToPathOwner(path);

        // A path whose owner cannot be resolved fails at once, without contacting any peer.
        if (clusterMember == null) {
            return routingFailure("unknown owner of partition for path "
                    + path
                    + " when calling "
                    + service);
        }

        return routeToClusterMember(clusterMember, serviceId, responseSerialiser, service, session, command,
                commandBytes);
    }

    @Override
    public <C, R> CompletableFuture<R> sendToPathOwner(
            ServiceDefinition<C, R> service,
            C command,
            String path) {
        // Unlike forwardToPathOwner, this passes no session or bytes; the typed command is sent
        // through the owner's service locator.
        ClusterMember clusterMember = clusterRouting.routeToPathOwner(path);

        if (clusterMember == null) {
            return routingFailure("unknown ownership of partition for path "
                    + path
                    + " when calling "
                    + service);
        }

        return routeToClusterMember(clusterMember, service, command);
    }

    /**
     * Typed send: fails fast when there is no peer connection, otherwise sends via the
     * connection's service locator. Failures are logged but not altered, so the returned future
     * still completes exceptionally for the caller.
     */
    private <C, R> CompletableFuture<R> routeToClusterMember(
            ClusterMember clusterMember,
            ServiceDefinition<C, R> service,
            C command) {
        LOG.trace("Handling command service {} request {} on {}", service, command, clusterMember);

        ClusterPeerConnection connection = peerManager.getConnection(clusterMember);
        if (connection == null) {
            return routingFailure("no connection to peer " + clusterMember);
        }

        return connection.getServiceLocator().obtainService(service)
                .sendCommand(command)
                .whenComplete((res, ex) -> {
                    if (ex != null) {
                        reportRoutingException(ex, clusterMember);
                    }
                });
    }

    @Override
    public <C, R> CompletableFuture<R> routeToPartitionOwner(
            int serviceId,
            ReadSerialiser<R> responseSerialiser,
            CommandService<C, R, ? super SessionDescription> service,
            SessionDescription session,
            IBytes commandBytes,
            C command,
            int partition) {
        // Same as the path route except that the owner is looked up from an already computed
        // partition id.
        ClusterMember clusterMember = clusterRouting.partitionIdToClusterMember(partition);
        if (clusterMember == null) {
            return routingFailure("unknown owner of partition "
                    + partition
                    + " when calling "
                    + service);
        }
        return routeToClusterMember(clusterMember, serviceId, responseSerialiser, service, session, command,
                commandBytes);
    }

    @Override
    public <C, R> CompletableFuture<R> routeToPartitionOwner(
            SessionDescription session,
            ServiceDefinition<C, R> service,
            C command,
            int partition) {
        // Builds a session-aware forward from a typed command. When a session is available, either
        // passed in or derived from the current principal, the command is serialised here using
        // serialisers chosen for that session's client type and protocol version. Otherwise the
        // typed send without a session is used.
        ClusterMember clusterMember = clusterRouting.partitionIdToClusterMember(partition);
        if (clusterMember == null) {
            return routingFailure("unknown owner of partition "
                    + partition
                    + " when calling "
                    + service);
        }

        SessionDescription resolvedSession = resolveSessionDescription(session);
        // No caller session and no authenticated principal on this thread, so the typed send path,
        // which carries no session, is used.
        if (resolvedSession == null) {
            return routeToClusterMember(clusterMember, service, command);
        }

        int serviceId = service.getID();
        @SuppressWarnings("unchecked")
        CommandService<C, R, ? super SessionDescription> commandService =
                (CommandService<C, R, ? super SessionDescription>) commandServices.getCommonRegistry().get(serviceId);
        // The service is looked up by id in the common registry; a definition with no registered
        // service fails the future instead of sending anything.
        if (commandService == null) {
            return routingFailure(service + " not found");
        }

        ClientType clientType = resolvedSession.getConnectionType().getClientType();
        byte protocolByte = resolvedSession.getProtocolVersion().asByte();
        Serialiser<C> requestSerialiser = service.requestSerialiserFor(serialisationContext,
                clientType,
                protocolByte);
        Serialiser<R> responseSerialiser = service.responseSerialiserFor(serialisationContext,
                clientType,
                protocolByte);
        // A serialisation error is returned as a failed future rather than thrown, like the other
        // failure paths here.
        IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
        try {
            requestSerialiser.write(out, command);
        } catch (IOException ex) {
            return CompletableFutures.failedFuture(ex);
        }

        // The resolved session is both the session handed to the connection and the source of the
        // client type and protocol used for the serialisers above.
        return routeToClusterMember(clusterMember, serviceId, responseSerialiser, commandService, resolvedSession,
                command, IBytes.toIBytes(out.toByteArray()));
    }

    /**
     * Returns the given session unchanged when present. Otherwise it builds one from the principal
     * bound to the current thread, marked as a cluster peer client on the current protocol
     * version. It returns null when the thread has no authenticated principal.
     */
    private static SessionDescription resolveSessionDescription(SessionDescription session) {
        if (session == null) {
            AuthenticatedPrincipal currentPrincipal = CurrentPrincipal.currentPrincipal();
            if (currentPrincipal == AuthenticatedPrincipalImpl.NO_AUTHENTICATED_PRINCIPAL) {
                return null;
            }

            return new SessionDescriptionImpl(currentPrincipal.getPrincipal(),
                    currentPrincipal.getAssignedRoles(),
                    InternalConnectionType.CLUSTER_PEER_CLIENT,
                    ProtocolVersion.CURRENT_VERSION,
                    NULL_SESSION_ID);
        }
        return session;
    }

    @Override
    public <C, R extends AbstractBroadcastToAllPartitionsResult> CompletableFuture<List<R>> broadcastToAllPartitions(
            ServiceDefinition<C, R> service,
            C command) {
        LOG.trace("Broadcasting command service {} request {} to all partitions", service, command);

        // Only the attempts below complete this future: with the collected list once partitions
        // are covered, or with ClusterRoutingException after retries run out.
        CompletableFuture<List<R>> result = new CompletableFuture<>();
        broadcastToAllPartitions(service, command, result, new ArrayList<>(), BROADCAST_RETRIES);
        return result;
    }

    /**
     * One broadcast attempt: sends the command to every current peer connection, then checks
     * whether the peers together covered all partitions.
     */
    private <C, R extends AbstractBroadcastToAllPartitionsResult> void broadcastToAllPartitions(
            ServiceDefinition<C, R> service,
            C command,
            CompletableFuture<List<R>> resultsFuture,
            List<R> results,
            int retriesRemaining) {
        // Connections are re-read on each attempt, so peers present now are included. With no
        // connections the list is empty and allOf completes at once with a sum of 0, which counts
        // as partial unless the partition count is zero.
        final List<CompletableFuture<R>> responses =
                peerManager.getConnections()
                        .stream()
                        .map(ClusterPeerConnection::getServiceLocator)
                        .map(l -> l.obtainService(service))
                        .map(s -> s.sendCommand(command))
                        .collect(Collectors.toList());

        // join cannot block here because allOf has already completed. If any response failed,
        // allOf fails, the summing is skipped and the exceptionally handler schedules the retry
        // instead.
        CompletableFuture
                .allOf(responses.toArray(new CompletableFuture[0]))
                .thenApply(
                        ignored -> responses.stream()
                                .map(CompletableFuture::join)
                                .mapToInt(r -> {
                                    // Results are appended to the list shared across attempts, so
                                    // responses from earlier partial attempts stay in the list
                                    // passed to later attempts and in the final result.
                                    results.add(r);
                                    return r.getPartitions();
                                })
                                .sum())
                .thenAccept(partitionsProcessed -> {
                    // Example: with 271 partitions and peers reporting 100, 100 and 50, the sum of
                    // 250 is short and a retry is considered; reports totalling 271 or more
                    // complete the future.
                    if (partitionsProcessed < numberOfPartitions) {
                        LOG.debug("Command service {} request {} partially processed on {}/{}.",
                                service,
                                command,
                                partitionsProcessed,
                                numberOfPartitions);
                        maybeRetryBroadcastToAllPartitions(service, command, resultsFuture, results, retriesRemaining);
                    }
                    else {
                        LOG.trace("Command service {} request {} processed on all partitions.", service, command);
                        resultsFuture.complete(results);
                    }
                })
                .exceptionally(t -> {
                    // This also catches failures thrown inside the completeness check above.
                    // Returning null only ends this stage, since resultsFuture carries the real
                    // outcome.
                    LOG.debug("Command service {} request {} failed.", service, command, t);
                    maybeRetryBroadcastToAllPartitions(service, command, resultsFuture, results, retriesRemaining);
                    return null;
                });
    }

    private <C, R extends AbstractBroadcastToAllPartitionsResult> void maybeRetryBroadcastToAllPartitions(
            ServiceDefinition<C, R> service,
            C command,
            CompletableFuture<List<R>> resultsFuture,
            List<R> results,
            int retriesRemaining) {
        // Each retry runs with one fewer remaining, so after the first attempt at most
        // BROADCAST_RETRIES more are scheduled, each BROADCAST_BACKOFF_MS after the previous
        // attempt finished.
        if (retriesRemaining > 0) {
            LOG.debug("Scheduling retry of command service {} request {}.", service, command);
            backgroundThreadPool.schedule(
                    () -> broadcastToAllPartitions(service, command, resultsFuture, results, retriesRemaining - 1),
                    BROADCAST_BACKOFF_MS,
                    TimeUnit.MILLISECONDS);
        }
        else {
            // Out of retries: the caller's future fails with ClusterRoutingException, and any
            // results gathered so far are not returned.
            LOG.warn("CLUSTER_MEMBER_BROADCAST_FAILURE", service, BROADCAST_RETRIES);
            resultsFuture.completeExceptionally(
                    new ClusterRoutingException(
                            "Cluster-wide operation failed. Check cluster health if this problem persists."));
        }
    }

    @Override
    public <C, R> CompletableFuture<R> routeToUpdateStreamId(
            int serviceId,
            ReadSerialiser<R> responseSerialiser,
            CommandService<C, R, ? super SessionDescription> service,
            SessionDescription session,
            IBytes commandBytes,
            C command,
            UpdateStreamId updateStreamId) {
        // An update stream id carries its partition id, so it is routed exactly like a
        // partition-owner forward.
        return routeToPartitionOwner(
                serviceId,
                responseSerialiser,
                service,
                session,
                commandBytes,
                command,
                updateStreamId.getPartitionId());
    }

    /**
     * Session-aware send: fails fast when there is no peer connection, otherwise hands the
     * pre-serialised bytes, service, session and response serialiser to the connection.
     */
    private <C, R> CompletableFuture<R> routeToClusterMember(
            ClusterMember clusterMember,
            int serviceId,
            ReadSerialiser<R> responseSerialiser,
            CommandService<C, R, ? super SessionDescription> service,
            SessionDescription session,
            C command,
            IBytes commandBytes) {
        LOG.trace("Handling command service {} request {} on {}", serviceId, command, clusterMember);

        ClusterPeerConnection connection = peerManager.getConnection(clusterMember);
        if (connection == null) {
            return routingFailure("no connection to peer " + clusterMember);
        }

        return connection.onRequest(serviceId, responseSerialiser, service, session, command, commandBytes);
    }

    /**
     * Unwraps one level of CompletionException so the log shows the underlying cause; the
     * exception is only logged at debug, never rethrown.
     */
    private static void reportRoutingException(Throwable e, ClusterMember clusterMember) {
        Throwable ex;
        if (e instanceof CompletionException) {
            ex = e.getCause();
        }
        else {
            ex = e;
        }

        LOG.debug("CLUSTER_MEMBER_REQUEST_FAILURE", clusterMember, ex);
    }

    /**
     * The action text is embedded in the message; for example "no connection to peer X" becomes
     * "Failed to route request to peer server: no connection to peer X. Check cluster health if
     * this problem persists."
     */
    private static <R> CompletableFuture<R> routingFailure(String action) {
        return CompletableFutures.failedFuture(
                new ClusterRoutingException(
                        "Failed to route request to peer server: " + action + ". Check cluster health if this problem persists."));
    }
}
