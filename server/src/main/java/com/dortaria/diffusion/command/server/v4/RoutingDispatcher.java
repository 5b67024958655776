package com.dortaria.diffusion.command.server.v4;

import com.hazelcast.core.HazelcastInstance;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.client.features.ClusterRoutingException;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.clients.ClusterPeerConnectionCommandServices;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.routing.ClusterRouting;
import com.dortaria.diffusion.command.commands.routing.AbstractBroadcastToAllPartitionsResult;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.commands.routing.SessionDescriptionImpl;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.server.dispatch.DispatchToAllPartitions;
import com.dortaria.diffusion.command.server.dispatch.DispatchToPartitionOwner;
import com.dortaria.diffusion.command.server.dispatch.DispatchToPathOwner;
import com.dortaria.diffusion.command.server.dispatch.RoutingHandlerDispatcher;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.SerialisedResponse;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipalImpl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The main dispatcher implementation.
 */
public final class RoutingDispatcher
        implements
        DispatchToPathOwner,
        DispatchToAllPartitions,
        DispatchToPartitionOwner,
        RoutingHandlerDispatcher {

    /**
     * The property key for controlling the backoff time between broadcast to all partitions retries.
     */
    private static final String BROADCAST_BACKOFF_MS_PROPERTY_KEY = "diffusion.clustering.broadcast.retry.backoff";

    /**
     * The property key for controlling the number of broadcast to all partitions retries.
     */
    private static final String BROADCAST_RETRIES_PROPERTY_KEY = "diffusion.clustering.broadcast.retry.limit";

    /**
     * The backoff time between broadcast to all partition retries.
     */
    private static final long BROADCAST_BACKOFF_MS =
            ConfigurationUtils.getLongSystemProperty(BROADCAST_BACKOFF_MS_PROPERTY_KEY, 500L);

    /**
     * Number of retries allowed after a non-cluster-wide success.
     */
    private static final int BROADCAST_RETRIES =
            ConfigurationUtils.getIntegerSystemProperty(BROADCAST_RETRIES_PROPERTY_KEY, 60);

    /**
     * Session id given to descriptions built from the current principal in
     * resolveSessionDescription, where no real session exists.
     */
    private static final InternalSessionId NULL_SESSION_ID = new SessionIdImpl(0L, 0L);

    private static final I18nLogger LOG = I18nLogger.getLogger(RoutingDispatcher.class);

    private final ClusterRouting clusterRouting;
    private final ClusterPeerConnectionManager peerManager;
    private final ClusterPeerConnectionCommandServices services;
    private final SerialisationContext serialisationContext;
    private final int numberOfPartitions;
    private final ScheduledExecutorService backgroundThreadPool;

    /**
     * Creates a common dispatcher.
     *
     * @param clusterRouting {@link ClusterRouting} implementation
     * @param peerManager the {@link ClusterPeerConnectionManager} to use
     * @param commandServices accessor to registered command services
     * @param serialisationContext the {@link SerialisationContext} to use
     * @param hazelcastInstance accessor to cluster partitions.
     * @param commonThreadPools tasks run external to the main command thread structures.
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
        this.services = commandServices;
        this.serialisationContext = serialisationContext;
        // The partition count is read once, here. Broadcast completion is judged against this
        // fixed value.
        this.numberOfPartitions = hazelcastInstance.getPartitionService().getPartitions().size();
        this.backgroundThreadPool = commonThreadPools.getBackgroundThreadPool();
    }

    /**
     * @see DispatchToPathOwner#routeToPathOwner(int, com.dortaria.diffusion.command.receiver.Service,
     *          com.dortaria.diffusion.command.commands.routing.SessionDescription,
     *          IBytesInputStream, ReadSerialiser, String)
     */
    @Override
    public <C, R> CompletionStage<?> routeToPathOwner(
            int serviceId,
            Service<C, R, ? super SessionDescription> service,
            SessionDescription session,
            IBytesInputStream input,
            ReadSerialiser<C> requestSerialiser,
            String path) {
        ClusterMember clusterMember = clusterRouting.routeToPathOwner(path);
        if (clusterMember == null) {
            return routingFailure("unknown owner of partition for path " + path + " when calling " + service);
        }

        return routeToClusterMember(clusterMember, serviceId, requestSerialiser, service, session, input);
    }

    /**
     * @see DispatchToPathOwner#sendToPathOwner(com.dortaria.diffusion.command.services.ServiceDefinition, Object , String)
     */
    @Override
    public <C, R> CompletableFuture<R> sendToPathOwner(ServiceDefinition<C, R> service, C command, String path) {
        ClusterMember clusterMember = clusterRouting.routeToPathOwner(path);
        if (clusterMember == null) {
            return routingFailure("unknown ownership of partition for path " + path + " when calling " + service);
        }

        return routeToClusterMember(clusterMember, service, command);
    }

    /**
     * Send the request to another cluster member as v4 to handle an unspecified command service request.
     * <p/>
     * This does not try the local members across the entire cluster.
     *
     * @param clusterMember the wire connection on which to send the request
     * @param service the v4 service definition
     * @param command the command, as a Java object
     * @param <C> command type
     * @param <R> return type
     * @return the response to the command.
     */
    private <C, R> CompletableFuture<R> routeToClusterMember(
            ClusterMember clusterMember,
            ServiceDefinition<C, R> service,
            C command) {
        LOG.trace("Handling command service {} request {} on {}", service, command, clusterMember);
        final ClusterPeerConnection connection = peerManager.getConnection(clusterMember);
        if (connection == null) {
            return routingFailure("no connection to peer " + clusterMember);
        }

        final ServiceLocator serviceLocator = connection.getServiceLocator();
        final ServiceReference<C, R> commonService = serviceLocator.obtainService(service);

        // whenComplete only logs a failure. The returned future keeps the original outcome, so the
        // error still reaches the caller.
        return commonService.sendCommand(command).whenComplete(
                (res, ex) -> {
                    if (ex != null) {
                        reportRoutingException(ex, clusterMember);
                    }
                });
    }

    /**
     * @see DispatchToPartitionOwner#routeToPartitionOwner(int, com.dortaria.diffusion.command.receiver.Service,
     *          com.dortaria.diffusion.command.commands.routing.SessionDescription,
     *          IBytesInputStream, ReadSerialiser, int)
     */
    @Override
    public <C, R> CompletionStage<?> routeToPartitionOwner(
            int serviceId,
            Service<C, R, ? super SessionDescription> service,
            SessionDescription session,
            IBytesInputStream input,
            ReadSerialiser<C> requestSerialiser,
            int partition) {
        ClusterMember clusterMember = clusterRouting.partitionIdToClusterMember(partition);
        if (clusterMember == null) {
            return routingFailure("unknown owner of partition " + partition + " when calling " + service);
        }

        return routeToClusterMember(clusterMember, serviceId, requestSerialiser, service, session, input);
    }

    /**
     * @see DispatchToPartitionOwner#routeToPartitionOwner(com.dortaria.diffusion.command.commands.routing.SessionDescription,
     *          com.dortaria.diffusion.command.services.ServiceDefinition, Object, int)
     */
    @Override
    public <C, R> CompletableFuture<R> routeToPartitionOwner(
            SessionDescription session,
            ServiceDefinition<C, R> serviceDefinition,
            C command,
            int partition) {

        ClusterMember clusterMember = clusterRouting.partitionIdToClusterMember(partition);

        if (clusterMember == null) {
            return routingFailure("unknown owner of partition " + partition + " when calling " + serviceDefinition);
        }
        // If the owner resolves to this member, ownership has moved under the caller. The call
        // fails with ClusterRepartitionException rather than ClusterRoutingException, so callers
        // can tell the two apart, and nothing is sent to self.
        if (clusterMember.equals(peerManager.getLocalMember())) {
            return repartitionFailure(
                    "owner of partition " + partition + " resolved to the local member when calling " +
                    serviceDefinition + "; cluster repartition in progress");
        }

        final SessionDescription localSession = resolveSessionDescription(session);

        // A null description means there was no session and no authenticated principal. The
        // command then goes as a Java object through the service reference, skipping the registry
        // lookup and byte encoding below.
        if (localSession == null) {
            return routeToClusterMember(clusterMember, serviceDefinition, command);
        }

        final int serviceId = serviceDefinition.getID();

        // The registry is keyed by service id only, so this cast is unchecked and relies on the id
        // matching the definition.
        @SuppressWarnings("unchecked")
        final Service<C, R, ? super SessionDescription> service =
                (Service<C, R, ? super SessionDescription>) services.getCommonRegistry().get(serviceId);

        if (service == null) {
            return routingFailure(serviceDefinition + " not found");
        }

        // Serialisers are chosen by the session's client type and protocol byte. A description
        // built from the principal always uses CLUSTER_PEER_CLIENT and the current protocol
        // version.
        final ClientType clientType = localSession.getConnectionType().getClientType();
        final byte protocolByte = localSession.getProtocolVersion().asByte();

        final Serialiser<C> requestSerialiser =
                serviceDefinition.requestSerialiserFor(serialisationContext, clientType, protocolByte);
        final Serialiser<R> responseSerialiser =
                serviceDefinition.responseSerialiserFor(serialisationContext, clientType, protocolByte);

        // The command is encoded to bytes so it can take the same byte-level route as a forwarded
        // client request.
        final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
        try {
            requestSerialiser.write(out, command);
        }
        catch (IOException ex) {
            // An encoding failure returns a failed future and nothing is sent to the peer.
            return CompletableFutures.failedFuture(ex);
        }

        // maybeDeserialise throws IOException, which a plain Function cannot. It is wrapped so a
        // decode failure completes the future with a CompletionException.
        return routeToClusterMember(
                clusterMember,
                serviceId,
                requestSerialiser,
                service,
                localSession,
                out.toIBytes().asInputStream())
                .thenApply(LambdaCheckedExceptionWorkarounds.rethrowAsCompletionException(
                        r -> maybeDeserialise(r, responseSerialiser)))
                .toCompletableFuture();
    }

    /**
     * @param response the object to possibly deserialise
     * @param responseSerialiser the response serialiser to use when deserialising
     * @param <R> the response type
     */
    @SuppressWarnings("unchecked")
    private static <R> R maybeDeserialise(Object response, Serialiser<R> responseSerialiser) throws IOException {
        // A peer may answer with encoded bytes or with an object. Only SerialisedResponse is
        // decoded; anything else is cast unchecked to R.
        if (response instanceof SerialisedResponse) {
            final SerialisedResponse serialised = (SerialisedResponse) response;
            return responseSerialiser.read(serialised.asInputStream());
        }

        return (R) response;
    }

    /**
     * @param session the session
     * @return {@code session} or a session description representing the current system principal.
     */
    private static SessionDescription resolveSessionDescription(SessionDescription session) {
        final SessionDescription localSession;
        if (session == null) {
            final AuthenticatedPrincipal currentPrincipal = CurrentPrincipal.currentPrincipal();
            // This is an identity check against the shared sentinel, not an equality check.
            if (currentPrincipal == AuthenticatedPrincipalImpl.NO_AUTHENTICATED_PRINCIPAL) {
                // No authenticated principal; the command is sent without a session description.
                return null;
            }
            localSession = new SessionDescriptionImpl(
                    currentPrincipal.getPrincipal(),
                    currentPrincipal.getAssignedRoles(),
                    InternalConnectionType.CLUSTER_PEER_CLIENT,
                    ProtocolVersion.CURRENT_VERSION,
                    NULL_SESSION_ID);
        }
        else {
            localSession = session;
        }
        return localSession;
    }

    /**
     * @see DispatchToAllPartitions#broadcastToAllPartitions(com.dortaria.diffusion.command.services.ServiceDefinition,
     *          Object)
     */
    @Override
    public <C, R extends AbstractBroadcastToAllPartitionsResult> CompletableFuture<List<R>> broadcastToAllPartitions(
            ServiceDefinition<C, R> service,
            C command) {

        LOG.trace("Broadcasting command service {} request {} to all partitions", service, command);

        CompletableFuture<List<R>> result = new CompletableFuture<>();
        // Allows up to BROADCAST_RETRIES + 1 attempts. With the defaults of 60 retries and 500 ms
        // backoff, that is 61 attempts and at least 30 s of waiting before failure.
        broadcastToAllPartitions(service, command, result, new ArrayList<>(), BROADCAST_RETRIES);
        return result;
    }

    /**
     * Broadcast a command to all cluster members on all partitions.
     *
     * @param service the service to broadcast
     * @param command the command to broadcast
     * @param resultsFuture the future to complete with the broadcast results
     * @param results the broadcast results to accrue across retries
     * @param retriesRemaining number of remaining retries allowed.
     * @param <C> the command type
     * @param <R> the broadcast result type
     */
    private <C, R extends AbstractBroadcastToAllPartitionsResult> void broadcastToAllPartitions(
            ServiceDefinition<C, R> service,
            C command, CompletableFuture<List<R>> resultsFuture,
            List<R> results,
            int retriesRemaining) {

        // Sends only over the connections the peer manager currently holds. With no connections,
        // allOf completes at once with a sum of 0, so the attempt counts as partial and is
        // retried.
        final List<CompletableFuture<R>> responses = peerManager.getConnections()
            .stream()
            .map(ClusterPeerConnection::getServiceLocator)
            .map(l -> l.obtainService(service))
            .map(s -> s.sendCommand(command))
            .collect(Collectors.toList());

        // join cannot block here because allOf has completed. If any peer fails, this stage is
        // skipped and the attempt goes to exceptionally, so none of its results are added.
        CompletableFuture.allOf(responses.toArray(new CompletableFuture[0]))
            .thenApply(ignored -> responses.stream()
                .map(CompletableFuture::join)
                .mapToInt(r -> {
                    // results keeps entries from every attempt, but the partition sum is per
                    // attempt. Completion needs a single attempt that covers every partition.
                    results.add(r);
                    return r.getPartitions();
                })
                .sum())
            .thenAccept(partitionsProcessed -> {
                // For example, with 271 partitions and peers reporting 135 and 100, the sum is
                // 235, which is short, so a retry follows. A sum at or above the total completes.
                if (partitionsProcessed < numberOfPartitions) {
                    LOG.debug("Command service {} request {} partially processed on {}/{}.",
                        service, command, partitionsProcessed, numberOfPartitions);
                    maybeRetryBroadcastToAllPartitions(service, command, resultsFuture, results, retriesRemaining);
                }
                else {
                    LOG.trace("Command service {} request {} processed on all partitions.", service, command);
                    resultsFuture.complete(results);
                }
            })
            .exceptionally(t -> {
                // Any failed peer response or exception in the stages above lands here. It spends
                // a retry instead of failing the caller.
                LOG.debug("Command service {} request {} failed.", service, command, t);
                maybeRetryBroadcastToAllPartitions(service, command, resultsFuture, results, retriesRemaining);
                return null;
            });
    }

    /**
     * Maybe schedule a retry for a broadcast to all partitions.
     *
     * @param service the service to broadcast
     * @param command the command to broadcast
     * @param resultsFuture the future to complete with the broadcast results
     * @param results the broadcast results to accrue across retries
     * @param retriesRemaining number of remaining retries allowed.
     * @param <C> the command type
     * @param <R> the broadcast result type
     */
    private <C, R extends AbstractBroadcastToAllPartitionsResult> void maybeRetryBroadcastToAllPartitions(
            ServiceDefinition<C, R> service,
            C command, CompletableFuture<List<R>> resultsFuture,
            List<R> results,
            int retriesRemaining) {
        if (retriesRemaining > 0) {
            LOG.debug("Scheduling retry of command service {} request {}.", service, command);
            // The retry is scheduled on the background pool rather than called directly. This
            // gives the backoff delay and keeps repeated attempts from nesting on one stack.
            backgroundThreadPool.schedule(
                () -> broadcastToAllPartitions(service, command, resultsFuture, results, retriesRemaining - 1),
                BROADCAST_BACKOFF_MS,
                TimeUnit.MILLISECONDS);
        }
        else {
            // Logs the configured retry limit, not a count of attempts made.
            LOG.warn("CLUSTER_MEMBER_BROADCAST_FAILURE", service, BROADCAST_RETRIES);
            resultsFuture.completeExceptionally(new ClusterRoutingException(
                "Cluster-wide operation failed. Check cluster health if this problem persists."));
        }
    }

    /**
     * Send the request to another cluster member to handle an unspecified command service request.
     * <p/>
     * This does not try the local members across the entire cluster.
     *
     * @param clusterMember the wire connection on which to send the request
     * @param serviceId the unique identifier for the service being requested
     * @param requestSerialiser the request decoder
     * @param service the callback to handle the request
     * @param session the session which issued the request
     * @param input the raw request bytes
     * @param <C> command type
     * @param <R> return type
     * @return the response to the command as it was returned from another cluster member.
     */
    private <C, R> CompletionStage<?> routeToClusterMember(
            ClusterMember clusterMember,
            int serviceId,
            ReadSerialiser<C> requestSerialiser,
            Service<C, R, ? super SessionDescription> service,
            SessionDescription session,
            IBytesInputStream input) {
        final ClusterPeerConnection connection = peerManager.getConnection(clusterMember);
        if (connection == null) {
            // A missing peer connection gives a failed future rather than a thrown exception, as
            // do the other routing failures.
            return routingFailure("no connection to peer " + clusterMember);
        }
        return connection.onRequest(
                serviceId,
                service,
                session,
                input,
                requestSerialiser);
    }

    /**
     * Report a general routing exception.
     *
     * @param e the exception
     * @param clusterMember the member being requested
     */
    private static void reportRoutingException(final Throwable e, final ClusterMember clusterMember) {

        Throwable ex;
        // Only one level of CompletionException is unwrapped, so the log shows the cause that the
        // future stages wrapped.
        if (e instanceof CompletionException) {
            ex = e.getCause();
        }
        else {
            ex = e;
        }

        LOG.debug("CLUSTER_MEMBER_REQUEST_FAILURE", clusterMember, ex);
    }

    /**
     * Generic failure case for request routing.
     *
     * @param action the action attempted
     * @param <R> the result type of the future
     * @return a failed future
     */
    private static <R> CompletableFuture<R> routingFailure(String action) {
        // The request text is embedded in the message, so callers get the path or partition and
        // the service in the exception.
        return CompletableFutures.failedFuture(new ClusterRoutingException(
            "Failed to route request to peer server: " + action + ". Check cluster health if this problem persists."));
    }

    /**
     * Generic failure case for lost partition ownership during request routing.
     *
     * @param action the action attempted
     * @param <R> the result type of the future
     * @return a failed future
     */
    private static <R> CompletableFuture<R> repartitionFailure(String action) {
        return CompletableFutures.failedFuture(new ClusterRepartitionException(action));
    }
}
