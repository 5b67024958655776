/*
 * Replicates gateway client state across a cluster around a GatewayServicesImpl delegate.
 * Validating and mutating calls go through the partition 0 service router with a command for
 * forwarding and a lambda doing the work on the delegate. Local mutations lock on the delegate and
 * serialise the client. They then write it to the replication logger, update the delegate's local
 * store and broadcast the change through the multiplexer manager. Requests for a gateway client
 * session are delivered locally when the session is hosted here. Otherwise they go to the hosting
 * peer found through the cluster session-to-server mapping. recoverFromCluster rebuilds local
 * state from a cluster snapshot.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.impl.ClusterSessionToServerMapping;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.peers.NeedsClusterPeerConnectionManager;
import com.dortaria.diffusion.command.ErrorReasonException;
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

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link ReplicationGatewayServices}.
 *
 */
@Immutable
public final class ReplicationGatewayServicesImpl
extends AbstractReplaceableReplicationServices<GatewayServicesImpl, GatewayClient>
implements ReplicationGatewayServices, NeedsClusterPeerConnectionManager {

    /**
     * Shared with the ReplicationGatewayClientSessionsImpl built by the public constructor. Here
     * it resolves which server hosts a session so requests can be forwarded.
     */
    private final ClusterSessionToServerMapping theClusterSessionToServerMapping;
    /**
     * Injected after construction through setClusterPeerConnectionManager, hence volatile so
     * sendToGatewayClient sees the value on any thread. It stays null until set.
     */
    private volatile ClusterPeerConnectionManager theClusterPeerConnectionManager;

    /**
     * Constructor.
     *
     * @param fileStore gateway client file store
     * @param clientSessions client sessions
     * @param supervisor timeout supervisor
     * @param clusterSessionToServerMapping cluster session to server mapping
     * @param partition0ServiceRouter partition 0 service router
     * @param multiplexerManager multiplexer manager
     * @param replicationLogger replication logger
     * @param serialiser serialiser
     * @param sessionMetricCollectorServices metric collection services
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

        // The delegate gets a ReplicationGatewayClientSessionsImpl over the same mapping, so
        // session pruning and request forwarding consult one source.
        this(
                new GatewayServicesImpl(
                        fileStore,
                        clientSessions,
                        new ReplicationGatewayClientSessionsImpl(
                                clusterSessionToServerMapping),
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
     * Takes the delegate ready-made. The store, serialiser, router, multiplexer manager and logger
     * go to the superclass, whose getters the methods below use.
     */
    ReplicationGatewayServicesImpl(
            final GatewayServicesImpl gatewayServices,
            GatewayClientFileStore fileStore,
            ClusterSessionToServerMapping clusterSessionToServerMapping,
            Partition0ServiceRouter partition0ServiceRouter,
            MultiplexerManager multiplexerManager,
            SerialisedObjectReplicationLogger replicationLogger,
            GatewayClientPersistenceSerialiser serialiser) {

        // GATEWAY_CLIENT is the only serialised key type given to the superclass, matching the
        // type removeClient uses when it builds its key.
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
    public void setClusterPeerConnectionManager(
            ClusterPeerConnectionManager clusterPeerConnectionManager) {
        theClusterPeerConnectionManager = clusterPeerConnectionManager;
    }

    @Override
    public CompletableFuture<Gateway.GatewayValidationResponse> validateClient(
            SessionDescription peerDescription,
            GatewayClientKey clientKey,
            Gateway.ConfigurationMode configurationMode,
            byte[] hash) {

        // Unlike the mutating methods, the delegate lock is held around the whole callOrRoute
        // call, not only inside the local lambda.
        synchronized (getDelegate()) {
            GatewayValidationRequest command = new GatewayValidationRequest(clientKey, configurationMode, hash);
            return getPartition0ServiceRouter().callOrRoute(
                    peerDescription,
                    CommonServices.GATEWAY_VALIDATION,
                    command,
                    () -> getDelegate().validateClient(
                            peerDescription,
                            clientKey,
                            configurationMode,
                            hash));
        }
    }

    @Override
    public CompletableFuture<GatewayClientDetailList> getClientDetailList(
            SessionDescription peerDescription,
            GatewayClientDetailListRequest gatewayClientDetailListRequest) {

        synchronized (getDelegate()) {
            // Locked the same way as validateClient, around the router call itself.
            return getPartition0ServiceRouter().callOrRoute(
                    peerDescription,
                    CommonServices.GET_GATEWAY_CLIENT_DETAIL_LIST,
                    gatewayClientDetailListRequest,
                    () -> getDelegate().getClientDetailList(peerDescription, gatewayClientDetailListRequest));
        }
    }

    @Override
    public List<GatewayClientKey> getClients() {
        // Read without taking the delegate lock. recoverFromCluster calls it under the lock and
        // then removes entries from the returned list.
        return getDelegate().getClients();
    }

    @Override
    public CompletableFuture<GatewayRegistrationResponse> registerClient(SessionDescription session,
            GatewayClient client) {

        return getPartition0ServiceRouter().callOrRoute(
                session,
                CommonServices.GATEWAY_REGISTRATION,
                client,
                () -> {
                    // Locking inside the lambda makes the duplicate check, any save and the
                    // session registration one step on the local path.
                    synchronized (getDelegate()) {
                        GatewayClientKey key = client.getKey();

                        // A key that already has a registered session gets a response carrying
                        // DUPLICATE_CLIENT_REGISTRATION, not a failed future.
                        if (getDelegate().hasRegisteredClient(key)) {
                            return CompletableFuture.completedFuture(
                                    new GatewayRegistrationResponse(
                                            Gateway.GatewayRegistrationException.ErrorCode.DUPLICATE_CLIENT_REGISTRATION));
                        }

                        GatewayClient registeredClient;
                        // A configured client always overwrites what is stored; an unconfigured
                        // one is stored only when nothing is. Example: a stored configured client
                        // plus an incoming unconfigured one leaves storage untouched and returns
                        // the stored client.
                        if (client.isConfigured()) {
                            saveClient(client);
                            registeredClient = client;
                        }
                        else {
                            GatewayClient currentClient = getDelegate().getClient(key);
                            // No client known yet, store the unconfigured one
                            if (currentClient == null) {
                                saveClient(client);
                                registeredClient = client;
                            }
                            else {
                                // Respond with the stored client in place of the unconfigured one sent
                                registeredClient = currentClient;
                            }
                        }

                        // Reached on every non-duplicate path, so the calling session is recorded
                        // whether or not anything was saved.
                        getDelegate().registerClientSession(key, session.getSessionId());
                        return CompletableFuture.completedFuture(new GatewayRegistrationResponse(registeredClient));
                    }
                });
    }


    @Override
    public CompletableFuture<Void> createClientIfNotKnown(
            SessionDescription session,
            GatewayClientKey key) {

        return getPartition0ServiceRouter().callOrRoute(
                session,
                CommonServices.REGISTER_GATEWAY_CLIENT,
                key,
                () -> {
                    synchronized (getDelegate()) {
                        // Any existing client, configured or not, is left untouched, so repeated
                        // calls for one key change nothing after the first.
                        if (getDelegate().hasClient(key)) {
                            return CompletableFuture.completedFuture(null);
                        }

                        // The new entry is whatever createEmptyClient builds for the key, and it
                        // is replicated like any other save.
                        GatewayClient client = GatewayServicesImpl.createEmptyClient(key);

                        saveClient(client);

                        return CompletableFuture.completedFuture(null);
                    }
                });
    }

    @Override
    public CompletableFuture<Void> saveClientConfiguration(SessionDescription session, GatewayClient client) {
        return getPartition0ServiceRouter().callOrRoute(
                session,
                CommonServices.GATEWAY_SAVE_CONFIGURATION,
                client,
                () -> {
                    synchronized (getDelegate()) {
                        // Stores the given client unconditionally, replacing any earlier entry for
                        // its key.
                        saveClient(client);
                        return CompletableFuture.completedFuture(null);
                    }
                });
    }

    private void saveClient(GatewayClient client) throws NotPartitionOwnerException {
        // Serialised once and reused for both the log and the broadcast. If serialise throws,
        // nothing has been logged, stored or broadcast.
        SerialisedObject serialised = getSerializer().serialise(client);
        getReplicationLogger().logSerialisedObject(serialised);

        // Store the client locally
        getDelegate().putLocal(client);

        // Broadcast the state update
        getMultiplexerManager().broadcast(
                state -> state.serialisedObject(
                        serialised));
    }

    @Override
    public CompletableFuture<Void> removeClient(
            SessionDescription session,
            GatewayClientKey key) {

        return getPartition0ServiceRouter().callOrRoute(
                session,
                CommonServices.REMOVE_GATEWAY_CLIENT,
                key,
                () -> {
                    synchronized (getDelegate()) {
                        // Unknown keys and keys with a registered session are both left alone and
                        // complete normally with null, so callers cannot tell a skip from a
                        // removal.
                        if (!getDelegate().hasClient(key) || getDelegate().hasRegisteredClient(key)) {
                            return CompletableFuture.completedFuture(null);
                        }

                        // Remove the client from the replication log
                        SerialisedKey serialisedKey = new SerialisedKey(
                                SerialisedKey.Type.GATEWAY_CLIENT,
                                key.toStringKey());

                        getReplicationLogger().removeSerialisedObject(
                                serialisedKey);

                        // Follows the same order as saveClient: log first, then the local store,
                        // then the broadcast.
                        getDelegate().removeLocal(key);

                        // Broadcast the state update
                        getMultiplexerManager().broadcast(
                                state -> state.removeSerialisedObject(
                                        serialisedKey));

                        return CompletableFuture.completedFuture(null);
                    }
                });
    }

    @Override
    public CompletionStage<GatewayResponse> sendToGatewayClient(
            GatewayClientRequest gatewayClientRequest) {

        InternalSessionId sessionId = gatewayClientRequest.getSessionId();
        // A non-null result means the session is hosted on this server, so the request is
        // delivered without consulting the cluster mapping.
        InternalClient recipient = getDelegate().getClientSessions().getInternalClientUnchecked(
                gatewayClientRequest.getSessionId());
        if (recipient != null) {
            return sendToLocalGatewayClient(
                    gatewayClientRequest,
                    recipient);
        }

        // Send to cluster
        return theClusterSessionToServerMapping.get(sessionId).thenCompose(uuid -> {
            if (uuid == null) {
                return GatewayServicesImpl.sessionNotKnown(sessionId);
            }

            // Requires setClusterPeerConnectionManager to have run. A peer that is found receives
            // the request as a PEER_GATEWAY_CLIENT_REQUEST command, and its reply completes the
            // returned stage.
            ClusterPeerConnection peer = theClusterPeerConnectionManager.getConnection(uuid);
            // The session's server is known but has no peer connection, so the request fails with
            // CLUSTER_ROUTING.
            if (peer == null) {
                return CompletableFuture.failedFuture(
                        new ErrorReasonException(ErrorReason.CLUSTER_ROUTING, "Peer connection not found"));
            }

            // Forward to the cluster peer hosting the session
            return peer.getServiceLocator()
                    .obtainService(
                            ServerServices.PEER_GATEWAY_CLIENT_REQUEST)
                    .sendCommand(
                            gatewayClientRequest);
        });
    }

    @Override
    public CompletableFuture<GatewayResponse> sendToLocalGatewayClient(
            GatewayClientRequest gatewayClientRequest,
            InternalClient recipient) {
        // Local delivery adds no routing or locking; all the work happens in the delegate.
        return getDelegate().sendToLocalGatewayClient(
                gatewayClientRequest,
                recipient);
    }

    @Override
    public void recoverFromCluster(List<SerialisedObject> clusterClients) {
        // Makes local state match the cluster snapshot. Example: with local keys A and B and
        // cluster objects for A and C, A is replaced, C is added and B is removed at the end.
        synchronized (getDelegate()) {
            List<GatewayClientKey> currentClients = getClients();
            clusterClients.forEach(clusterClient -> {
                try {
                    GatewayClient client = getSerializer().deserialise(clusterClient);
                    getDelegate().replaceLocal(client);
                    // Only keys that deserialised are struck from the list, so a local key whose
                    // cluster copy fails to deserialise is removed afterwards.
                    currentClients.remove(client.getKey());
                    getMultiplexerManager().broadcast(state -> state.serialisedObject(clusterClient));
                }
                catch (SerialisedObjectException ex) {
                    // A bad object is logged with its key and skipped, and the loop continues with
                    // the rest of the snapshot.
                    logError(clusterClient.getKey(), ex);
                }
            });
            // Whatever remains was absent from the snapshot, or failed to deserialise, and is
            // dropped from the local store.
            currentClients.forEach(getDelegate()::removeLocal);
        }
    }

}
