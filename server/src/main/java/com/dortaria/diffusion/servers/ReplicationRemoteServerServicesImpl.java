/*
 * Adds cluster replication and persistence to a delegate RemoteServerServicesImpl. Create and
 * remove requests go through the partition-0 service router with a lambda for the local action.
 * Each local action takes the delegate's lock with tryLock, logs the change to the replication
 * logger, applies it to the delegate and then broadcasts it through the multiplexer manager.
 * recoverFromCluster rebuilds the delegate's state from a list of serialised definitions while
 * holding the blocking lock. Checks, listing and secondary acceptor registration go straight to
 * the delegate without routing.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.client.features.ErrorReportsException;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.RemoteServerPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;
import com.dortaria.diffusion.replication.AbstractReplaceableReplicationServices;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of the {@link RemoteServerServices} supporting persistent
 * and cluster-replicated {@link RemoteServers} values.
 */
@ThreadSafe
public final class ReplicationRemoteServerServicesImpl
    extends AbstractReplaceableReplicationServices<RemoteServerServicesImpl, RemoteServerDefinition>
    implements ReplicationRemoteServerServices {

    /**
     * Constructor.
     *
     * @param remoteServerManager the {@link RemoteServerManager} instance
     * @param fileStore the {@link RemoteServerFileStore} instance
     * @param partition0ServiceRouter the {@link Partition0ServiceRouter} instance
     * @param multiplexerManager the manager of all multiplexed connections established to this server
     * @param replicationLogger the persist for this replicated data source
     * @param serialiser the {@link RemoteServerPersistenceSerialiser} instance
     */
    public ReplicationRemoteServerServicesImpl(
        RemoteServerManager remoteServerManager,
        RemoteServerFileStore fileStore,
        Partition0ServiceRouter partition0ServiceRouter,
        MultiplexerManager multiplexerManager,
        SerialisedObjectReplicationLogger replicationLogger,
        RemoteServerPersistenceSerialiser serialiser) {
        // The public constructor builds the delegate itself, handing it the same file store that
        // the superclass also receives.
        this(
            new RemoteServerServicesImpl(
                remoteServerManager,
                fileStore,
                RemoteServerServicesImpl.LOCK_TIMEOUT),
            fileStore,
            partition0ServiceRouter,
            multiplexerManager,
            replicationLogger,
            serialiser);
    }

    /**
     * Constructor.
     *
     * @param remoteServerServices the delegate {@link RemoteServerServicesImpl} instance
     * @param fileStore the {@link RemoteServerFileStore} instance
     * @param partition0ServiceRouter the {@link Partition0ServiceRouter} instance
     * @param multiplexerManager the manager of all multiplexed connections established to this server
     * @param replicationLogger the persist for this replicated data source
     * @param serialiser the {@link RemoteServerPersistenceSerialiser} instance
     */
    ReplicationRemoteServerServicesImpl(
        RemoteServerServicesImpl remoteServerServices,
        RemoteServerFileStore fileStore,
        Partition0ServiceRouter partition0ServiceRouter,
        MultiplexerManager multiplexerManager,
        SerialisedObjectReplicationLogger replicationLogger,
        RemoteServerPersistenceSerialiser serialiser) {
        // The superclass is given REMOTE_SERVER as the single serialised key type this source
        // handles.
        super(
            remoteServerServices,
            fileStore,
            serialiser,
            partition0ServiceRouter,
            multiplexerManager,
            replicationLogger,
            Collections.singletonList(SerialisedKey.Type.REMOTE_SERVER));
    }

    @Override
    public CompletableFuture<CreateRemoteServerResult> createRemoteServer(
        SessionDescription sessionDescription,
        RemoteServerDefinition remoteServer) {
        // The router receives the session, the service to use and the definition; the lambda
        // supplies the local action, which declares NotPartitionOwnerException.
        return getPartition0ServiceRouter().callOrRoute(
            sessionDescription,
            CommonServices.CREATE_REMOTE_SERVER,
            remoteServer,
            () -> createRemoteServerLocal(remoteServer));
    }

    private CompletableFuture<CreateRemoteServerResult> createRemoteServerLocal(RemoteServerDefinition remoteServer)
        throws NotPartitionOwnerException {

        // If the lock cannot be taken, the request fails with CancellationException instead of
        // waiting.
        if (getDelegate().tryLock()) {
            try {
                final RemoteServerDefinition newServer;
                try {
                    // Validation returns the definition to store; a name already in use fails the
                    // future with RemoteServerExistsException, whereas other validation errors
                    // complete normally with an errors result carrying the reports.
                    newServer = getDelegate().validateRemoteServer(remoteServer);
                } catch (RemoteServers.RemoteServerExistsException ex) {
                    final CompletableFuture<CreateRemoteServerResult> cf =
                        new CompletableFuture<>();
                    cf.completeExceptionally(ex);
                    return cf;
                } catch (ErrorReportsException ex) {
                    return CompletableFuture.completedFuture(
                        CreateRemoteServerResult.errors(ex.getReports()));
                }

                // The same serialised form is written to the replication log and broadcast, so the
                // persisted and broadcast copies match.
                final SerialisedObject serialised = getSerializer().serialise(newServer);

                // The change is logged, stored in the delegate, then broadcast, all while the lock
                // is held, so another create or remove on this server cannot run between these
                // steps.
                getReplicationLogger().logSerialisedObject(serialised);
                getDelegate().putNewServer(newServer);

                getMultiplexerManager()
                    .broadcast(s -> s.serialisedObject(serialised));

                return CompletableFuture
                    .completedFuture(CreateRemoteServerResult.success(newServer));
            } finally {
                // Releasing in finally frees the lock on every path, including the early returns
                // for validation failures.
                getDelegate().unlock();
            }
        } else {
            final CompletableFuture<CreateRemoteServerResult> cf =
                new CompletableFuture<>();
            cf.completeExceptionally(
                new CancellationException("Request timed out or interrupted"));
            return cf;
        }
    }

    @Override
    public CompletableFuture<Void> removeRemoteServer(
        SessionDescription sessionDescription,
        String name) {
        return getPartition0ServiceRouter().callOrRoute(
            sessionDescription,
            CommonServices.REMOVE_REMOTE_SERVER,
            name,
            () -> removeRemoteServerLocal(name));
    }

    @Override
    public CompletableFuture<RemoteServers.CheckRemoteServerResult> checkRemoteServer(CheckRemoteServerRequest request) {
        // Checks, listing and registration are not routed; they run on whichever server receives
        // them.
        return getDelegate().checkRemoteServer(request);
    }

    @Override
    public List<RemoteServers.RemoteServer> getRemoteServers() {
        return getDelegate().getRemoteServers();
    }

    @Override
    public CompletableFuture<Void> registerSecondaryAcceptor(
        InternalClient internalClient,
        String serverName,
        String request) {
        return getDelegate().registerSecondaryAcceptor(
            internalClient,
            serverName,
            request);
    }

    private CompletableFuture<Void> removeRemoteServerLocal(String name)
        throws NotPartitionOwnerException {
        if (getDelegate().tryLock()) {
            try {
                // Removing an unknown name completes normally with a null result and writes
                // nothing to the log or to peers, so a second removal of the same name also
                // succeeds.
                if (!getDelegate().hasRemoteServer(name)) {
                    return ConcurrencyUtilities.nullCompletedFuture();
                }

                // The key pairs the REMOTE_SERVER type given to the superclass with the name,
                // matching how the server was logged on creation.
                final SerialisedKey key = new SerialisedKey(SerialisedKey.Type.REMOTE_SERVER, name);

                // Same order as creation: remove from the replication log, then from the delegate,
                // then broadcast the removal.
                getReplicationLogger().removeSerialisedObject(key);
                getDelegate().removeLocal(name);

                getMultiplexerManager()
                    .broadcast(s -> s.removeSerialisedObject(key));

                return ConcurrencyUtilities.nullCompletedFuture();
            } finally {
                getDelegate().unlock();
            }
        } else {
            final CompletableFuture<Void> cf =
                new CompletableFuture<>();
            cf.completeExceptionally(
                new CancellationException("Request timed out or interrupted"));
            return cf;
        }
    }

    @Override
    public void recoverFromCluster(List<SerialisedObject> clusterRemoteServers) {
        // Recovery uses the blocking lock rather than tryLock, so it waits for in-flight create or
        // remove requests instead of failing.
        getDelegate().lock();
        try {
            // Each recovered name is crossed off this list, and whatever remains is removed
            // locally at the end; for example, local servers a and b with cluster servers b and c
            // leave b and c replaced and a removed.
            final List<String> currentRemoteServerNames =
                getDelegate().getRemoteServerNames();

            clusterRemoteServers.forEach(clusterRemoteServer -> {
                try {
                    final RemoteServerDefinition remoteServer =
                        getSerializer().deserialise(clusterRemoteServer);
                    getDelegate().replaceLocal(remoteServer);
                    currentRemoteServerNames.remove(remoteServer.getName());
                    // The original serialised object is broadcast as received, not a re-serialised
                    // copy.
                    getMultiplexerManager().broadcast(s -> s.serialisedObject(clusterRemoteServer));
                } catch (SerialisedObjectException ex) {
                    // A definition that fails to deserialise is logged with its key and skipped,
                    // so it is neither replaced nor broadcast.
                    logError(clusterRemoteServer.getKey(), ex);
                }
            });
            // Removals in recovery are applied only to the delegate; nothing is removed from the
            // replication log or broadcast here.
            currentRemoteServerNames.forEach(getDelegate()::removeLocal);
        } finally {
            getDelegate().unlock();
        }
    }
}
