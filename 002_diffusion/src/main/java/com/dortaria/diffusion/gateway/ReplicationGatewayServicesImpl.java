/*
 * Wraps a GatewayServicesImpl delegate so that gateway client records stay consistent across a
 * cluster. Validation, detail-list queries and every change are passed to the
 * Partition0ServiceRouter together with a service definition and a local lambda that works on the
 * delegate. Each local change is serialised, written to the replication logger, applied to the
 * delegate and broadcast through the multiplexer manager, all while holding the delegate's
 * monitor. Requests for gateway client sessions go straight to a local session, or else to the
 * hosting peer found through the cluster session-to-server mapping.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.client.features.ClusterRoutingException;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.impl.ClusterSessionToServerMapping;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.peers.NeedsClusterPeerConnectionManager;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationRequest;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.GatewayClientPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;
import com.dortaria.diffusion.replication.AbstractReplaceableReplicationServices;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorServices;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * The clustering delta aware version of {@link GatewayServicesImpl} for
 * managing {@link GatewayClient}s that are brokered through a {@link
 * Gateway}.
 *
 */
@Immutable
@SuppressWarnings("checkstyle:ClassDataAbstractionCoupling")
public final class ReplicationGatewayServicesImpl
    extends AbstractReplaceableReplicationServices<
        GatewayServicesImpl,
        GatewayClient> implements ReplicationGatewayServices,
                                  NeedsClusterPeerConnectionManager {

    /**
     * Used by sendToGatewayClient to find the server that hosts a session with no local client.
     * The public constructor also hands it to the ReplicationGatewayClientSessionsImpl inside the
     * delegate.
     */
    private final ClusterSessionToServerMapping theClusterSessionToServerMapping;

    /**
     * Volatile because the setter injects it after construction, and it is read on whichever
     * thread completes the session mapping lookup. sendToGatewayClient dereferences it without a
     * null check, so the setter must run before any remote session is resolved.
     */
    private volatile ClusterPeerConnectionManager theClusterPeerConnectionManager;

    /**
     * Constructor.
     *
     * @param fileStore                the {@link GatewayClientFileStore}
     *                                 for this component
     * @param clientSessions           the {@link ClientSessions}
     * @param supervisor               the {@link TimeoutSupervisor}
     * @param clusterSessionToServerMapping to determine the server for the client session
     * @param partition0ServiceRouter  the {@link Partition0ServiceRouter}
     * @param multiplexerManager       {@link MultiplexerManager} used to broadcast changes
     * @param replicationLogger        the {@code SerialisedObjectReplicationLogger} used for replicating clients
     * @param serialiser               Serialiser for {@link GatewayClient}
     * @param sessionMetricCollectorServices The {@link SessionMetricCollectorServices}
     */
    public ReplicationGatewayServicesImpl(
        GatewayClientFileStore fileStore,
        ClientSessions clientSessions,
        TimeoutSupervisor supervisor,
        ClusterSessionToServerMapping clusterSessionToServerMapping,
        Partition0ServiceRouter partition0ServiceRouter,
        MultiplexerManager multiplexerManager,
        SerialisedObjectReplicationLogger replicationLogger,
        GatewayClientPersistenceSerialiser serialiser,
        SessionMetricCollectorServices sessionMetricCollectorServices) {
        // Builds the delegate around a ReplicationGatewayClientSessionsImpl that shares the same
        // cluster mapping. As a result, the delegate's registration and validation checks first
        // drop sessions that the cluster no longer maps to a server.
        this(new GatewayServicesImpl(
                fileStore,
                clientSessions,
                new ReplicationGatewayClientSessionsImpl(clusterSessionToServerMapping),
                supervisor,
                sessionMetricCollectorServices),
            fileStore,
            clusterSessionToServerMapping,
            partition0ServiceRouter,
            multiplexerManager,
            replicationLogger,
            serialiser);
    }

    /**
     * Constructor.
     *
     * @param gatewayServices the delegate {@link GatewayServicesImpl}
     * @param fileStore       the {@link GatewayClientFileStore}
     *                        for this component
     * @param clusterSessionToServerMapping to determine the server for the client session
     * @param partition0ServiceRouter           the {@link Partition0ServiceRouter}
     * @param multiplexerManager {@link MultiplexerManager} used to broadcast changes
     * @param replicationLogger the {@code SerialisedObjectReplicationLogger} used for replicating clients
     * @param serialiser        Serialiser for {@link GatewayClient}
     */
    @SuppressWarnings("checkstyle:ParameterNumber")
    ReplicationGatewayServicesImpl(
        GatewayServicesImpl gatewayServices,
        GatewayClientFileStore fileStore,
        ClusterSessionToServerMapping clusterSessionToServerMapping,
        Partition0ServiceRouter partition0ServiceRouter,
        MultiplexerManager multiplexerManager,
        SerialisedObjectReplicationLogger replicationLogger,
        GatewayClientPersistenceSerialiser serialiser) {
        // Gives GATEWAY_CLIENT as the only serialised key type handled by this service.
        super(
            gatewayServices,
            fileStore,
            serialiser,
            partition0ServiceRouter,
            multiplexerManager,
            replicationLogger,
            Collections.singletonList(SerialisedKey.Type.GATEWAY_CLIENT));
        theClusterSessionToServerMapping = clusterSessionToServerMapping;
    }

    @Override
    public void setClusterPeerConnectionManager(ClusterPeerConnectionManager clusterPeerConnectionManager) {
        theClusterPeerConnectionManager = clusterPeerConnectionManager;
    }

    @Override
    public CompletableFuture<Gateway.GatewayValidationResponse> validateClient(
        SessionDescription session,
        GatewayClientKey clientKey,
        Gateway.ConfigurationMode configurationMode,
        byte[] clientConfigurationHash) {
        // The three arguments are packed into a GatewayValidationRequest for routing. The local
        // lambda calls the delegate without taking its monitor, unlike the changing operations
        // below.
        return getPartition0ServiceRouter()
            .callOrRoute(
                session,
                CommonServices.GATEWAY_VALIDATION,
                new GatewayValidationRequest(
                    clientKey,
                    configurationMode,
                    clientConfigurationHash),
                () -> getDelegate().validateClient(
                    session,
                    clientKey,
                    configurationMode,
                    clientConfigurationHash));
    }

    @Override
    public CompletableFuture<GatewayClientDetailList> getClientDetailList(
        SessionDescription session,
        GatewayClientDetailListRequest request) {
        // The request is forwarded unchanged; only the local lambda touches the delegate.
        return getPartition0ServiceRouter()
            .callOrRoute(
                session,
                CommonServices.GET_GATEWAY_CLIENT_DETAIL_LIST,
                request,
                () -> getDelegate().getClientDetailList(session, request));
    }

    @Override
    public List<GatewayClientKey> getClients() {
        // Not routed, so it reflects only this server's delegate. recoverFromCluster relies on
        // this to find the local clients that must be dropped.
        return getDelegate().getClients();
    }

    @Override
    public CompletableFuture<GatewayRegistrationResponse> registerClient(
        SessionDescription session,
        GatewayClient client) {
        // The whole client object is the routed payload, so a routed call carries both the key and
        // any configuration.
        return getPartition0ServiceRouter()
            .callOrRoute(
                session,
                CommonServices.GATEWAY_REGISTRATION,
                client,
                () -> {
                    // Holding the delegate's monitor makes the duplicate check, the save and the
                    // session registration one step with respect to the other changes here and to
                    // recoverFromCluster. Without it, two sessions could both pass
                    // hasRegisteredClient for the same key.
                    synchronized (getDelegate()) {
                        GatewayClientKey key = client.getKey();
                        // A duplicate is reported as a normally completed response carrying the
                        // DUPLICATE_CLIENT_REGISTRATION error code, not as a failed future.
                        if (getDelegate().hasRegisteredClient(key)) {
                            return CompletableFuture.completedFuture(
                                new GatewayRegistrationResponse(
                                    Gateway.GatewayRegistrationException.ErrorCode
                                        .DUPLICATE_CLIENT_REGISTRATION));
                        }
                        final GatewayClient registeredClient;
                        // Configured client: it is saved and returned. Unconfigured and unknown:
                        // it is saved as it is. Unconfigured and already stored: nothing is saved
                        // and the stored client, with its configuration, is returned.
                        if (client.isConfigured()) {
                            // If the client has a configuration, save it to become the configuration
                            saveClient(client);
                            registeredClient = client;
                        }
                        else {
                            // Otherwise, grab the configuration already on the service
                            GatewayClient currentClient = getDelegate().getClient(key);
                            if (currentClient == null) {
                                // If there isn't a client on the service, save this registered client without
                                // configuration
                                saveClient(client);
                                registeredClient = client;
                            }
                            else {
                                registeredClient = currentClient;
                            }
                        }

                        try {
                            // A details exception becomes an exceptionally completed future. Any
                            // client saved above stays saved and replicated.
                            getDelegate().registerClientSession(key, session.getSessionId());
                        }
                        catch (GatewayClientDetails.GatewayClientDetailsException ex) {
                            final CompletableFuture<GatewayRegistrationResponse> cf = new CompletableFuture<>();
                            cf.completeExceptionally(ex);
                            return cf;
                        }
                        // The response carries the chosen registeredClient, which may be the
                        // stored one rather than the argument.
                        return CompletableFuture.completedFuture(new GatewayRegistrationResponse(registeredClient));
                    }
                });
    }

    @Override
    public CompletableFuture<Void> createClientIfNotKnown(SessionDescription session, GatewayClientKey key) {
        // Idempotent: an already known key writes nothing, so an existing configuration is never
        // overwritten by an empty client.
        return getPartition0ServiceRouter()
            .callOrRoute(
                session,
                CommonServices.REGISTER_GATEWAY_CLIENT,
                key,
                () -> {
                    synchronized (getDelegate()) {
                        if (getDelegate().hasClient(key)) {
                            return ConcurrencyUtilities.nullCompletedFuture();
                        }

                        final GatewayClient client = GatewayServicesImpl.createEmptyClient(key);
                        saveClient(client);
                        return ConcurrencyUtilities.nullCompletedFuture();
                    }
                });
    }

    @Override
    public CompletableFuture<Void> saveClientConfiguration(SessionDescription session, GatewayClient client) {
        return getPartition0ServiceRouter()
            .callOrRoute(
                session,
                CommonServices.GATEWAY_SAVE_CONFIGURATION,
                client,
                () -> {
                    // Unlike registration, this overwrites any stored client with no existence or
                    // registration check.
                    synchronized (getDelegate()) {
                        saveClient(client);
                        return ConcurrencyUtilities.nullCompletedFuture();
                    }
                });
    }

    /**
     * Callers hold the delegate's monitor. Serialising first means a serialisation failure stops
     * the save before anything is logged, stored or broadcast. The order is then replication log,
     * local store, broadcast.
     */
    private void saveClient(GatewayClient client) throws NotPartitionOwnerException {
        final SerialisedObject serialised = getSerializer().serialise(client);
        getReplicationLogger().logSerialisedObject(serialised);
        getDelegate().putLocal(client);
        // Broadcasts the same SerialisedObject that was logged, so peers receive exactly the
        // logged form.
        getMultiplexerManager().broadcast(state -> state.serialisedObject(serialised));
    }

    @Override
    public CompletableFuture<Void> removeClient(
        SessionDescription session,
        GatewayClientKey key) {
        return getPartition0ServiceRouter()
            .callOrRoute(
                session,
                CommonServices.REMOVE_GATEWAY_CLIENT,
                key,
                () -> {
                    synchronized (getDelegate()) {
                        // Both early exits complete with null, just like a real removal, so a
                        // caller cannot tell an unknown key or a registered client from a
                        // successful removal.
                        if (!getDelegate().hasClient(key)) {
                            return ConcurrencyUtilities.nullCompletedFuture();
                        }
                        if (getDelegate().hasRegisteredClient(key)) {
                            // The client cannot be removed as it is registered, fail silently
                            return ConcurrencyUtilities.nullCompletedFuture();
                        }

                        // One SerialisedKey, built from the key's string form, serves both the log
                        // removal and the broadcast. The steps follow saveClient's order: log,
                        // local removal, broadcast.
                        final SerialisedKey serialisedKey =
                            new SerialisedKey(SerialisedKey.Type.GATEWAY_CLIENT, key.toStringKey());
                        getReplicationLogger().removeSerialisedObject(serialisedKey);
                        getDelegate().removeLocal(key);

                        getMultiplexerManager().broadcast(state -> state.removeSerialisedObject(serialisedKey));
                        return ConcurrencyUtilities.nullCompletedFuture();
                    }
                });
    }

    @Override
    public CompletionStage<GatewayResponse> sendToGatewayClient(
        GatewayClientRequest clientRequest) {
        // Routing depends only on where the target session lives, not on partition ownership, so
        // this call skips the Partition0ServiceRouter.
        final InternalSessionId sessionId = clientRequest.getSessionId();
        final InternalClient recipient =
            getDelegate().getClientSessions().getInternalClient(clientRequest.getSessionId());
        // A session with a client on this server is served directly, which avoids the asynchronous
        // cluster lookup.
        if (recipient != null) {
            // Local client
            return sendToLocalGatewayClient(clientRequest, recipient);
        }

        // Remote client.
        return theClusterSessionToServerMapping
            .get(clientRequest.getSessionId())
            .thenCompose(uuid -> {
                // A null server id means no cluster member hosts the session. The failure result
                // is built by GatewayServicesImpl.sessionNotKnown, the same one the delegate uses.
                if (uuid == null) {
                    // The session is not known to the cluster.
                    return GatewayServicesImpl.sessionNotKnown(sessionId);
                }

                // Reads the injected manager. A known server id with no open connection fails with
                // ClusterRoutingException rather than being retried.
                final ClusterPeerConnection peer = theClusterPeerConnectionManager.getConnection(uuid);
                if (peer == null) {
                    // No connection to the server hosting the session.
                    return CompletableFuture.failedFuture(new ClusterRoutingException("Peer connection not found"));
                }

                // The request goes unchanged to the PEER_GATEWAY_CLIENT_REQUEST service of the
                // hosting server, and that server's reply stage becomes this method's result.
                return peer.getServiceLocator()
                    .obtainService(ServerServices.PEER_GATEWAY_CLIENT_REQUEST)
                    .sendCommand(clientRequest);
            });
    }

    @Override
    public CompletableFuture<GatewayResponse> sendToLocalGatewayClient(
        GatewayClientRequest clientRequest,
        InternalClient recipient) {
        // Plain delegation: a local send needs no cluster routing or replication.
        return getDelegate().sendToLocalGatewayClient(clientRequest, recipient);
    }

    @Override
    public void recoverFromCluster(List<SerialisedObject> clusterClients) {
        // Synchronise on the delegate otherwise locking is different
        synchronized (getDelegate()) {
            // The list from getClients serves as a worklist: each key found in the cluster
            // snapshot is removed from it, so the keys left afterwards are local clients absent
            // from the cluster. Example: local A, B, C and cluster B, C, D give D added, B and C
            // replaced, and A removed.
            List<GatewayClientKey> currentClients = getClients();
            clusterClients.forEach(clusterClient -> {
                try {
                    // Each snapshot entry is assumed to deserialise to a GatewayClient.
                    // replaceLocal overwrites any local copy.
                    GatewayClient client = (GatewayClient) getSerializer().deserialise(clusterClient);
                    getDelegate().replaceLocal(client);
                    currentClients.remove(client.getKey());
                    // Rebroadcasts the original serialised form instead of serialising the client
                    // again.
                    getMultiplexerManager().broadcast(state -> state.serialisedObject(clusterClient));
                }
                catch (SerialisedObjectException ex) {
                    // A failed entry is logged and skipped. Its key, if held locally, stays in the
                    // worklist and is then removed as if absent from the cluster.
                    logError(clusterClient.getKey(), ex);
                }
            });

            // Now remove clients which were not in cluster
            currentClients.forEach(getDelegate()::removeLocal);
        }
    }

}
