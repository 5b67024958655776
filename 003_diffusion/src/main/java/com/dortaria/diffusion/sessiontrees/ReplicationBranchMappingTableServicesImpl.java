/*
 * Wraps a local branch mapping table store so that reads go straight to the local delegate, while
 * a put is validated, logged to the cluster replication log, stored locally and broadcast through
 * the multiplexer manager. Each put is handed to the partition 0 router together with a local
 * action that does this work. The local action holds the delegate's monitor, which recovery also
 * holds. On recovery, each table received from the cluster replaces the local one. Any local
 * session tree branch not matched by a cluster table is then removed.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.BranchMappingTablePersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;
import com.dortaria.diffusion.replication.AbstractReplaceableReplicationServices;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link ReplicationBranchMappingTableServices}.
 */
@ThreadSafe
public final class ReplicationBranchMappingTableServicesImpl
    extends AbstractReplaceableReplicationServices<BranchMappingTableServicesImpl, SessionTrees.BranchMappingTable>
    implements ReplicationBranchMappingTableServices {

    /**
     * Constructor.
     *
     * @param fileStore         file store
     * @param branchMappingTree branch mapping tree
     * @param sessionIndex      session index
     * @param sessionPathServices session path services
     * @param authorisation     authorisation
     * @param partition0ServiceRouter {@link Partition0ServiceRouter}
     * @param multiplexerManager    multiplexer manager
     * @param replicationLogger     replication logger
     * @param serialiser            persistence serialiser
     */
    public ReplicationBranchMappingTableServicesImpl(
            final BranchMappingTableFileStore fileStore,
            BranchMappingTree branchMappingTree,
            SessionIndex sessionIndex,
            SessionPathServices sessionPathServices,
            Authorisation authorisation,
        final Partition0ServiceRouter partition0ServiceRouter,
        final MultiplexerManager multiplexerManager,
        final SerialisedObjectReplicationLogger replicationLogger,
        final BranchMappingTablePersistenceSerialiser serialiser) {

        // The delegate and the superclass share the same file store. The singleton list passes
        // BRANCH_MAPPING_TABLE as the only serialised key type.
        super(
                new BranchMappingTableServicesImpl(fileStore, branchMappingTree, sessionIndex, sessionPathServices, authorisation),
                fileStore,
            serialiser,
            partition0ServiceRouter,
            multiplexerManager,
            replicationLogger,
            Collections.singletonList(SerialisedKey.Type.BRANCH_MAPPING_TABLE));
    }

    @Override
    public CompletableFuture<Void> putBranchMappingTable(
            final SessionDescription session,
            final SessionTrees.BranchMappingTable branchMapping) {

        return getPartition0ServiceRouter().callOrRoute(
                session,
                CommonServices.PUT_BRANCH_MAPPING_TABLE,
                branchMapping,
            () -> {
                // Locking the delegate stops the validate, log, store and broadcast steps of one
                // put from interleaving with another put or with recoverFromCluster, which locks
                // the same object.
                synchronized (getDelegate()) {
                    try {
                        doPut(branchMapping);
                        return CompletableFuture.<Void>completedFuture(null);
                    } catch (final SessionTrees.InvalidBranchMappingException ex) {
                        final CompletableFuture<Void> cf = new CompletableFuture<>();
                        cf.completeExceptionally(ex);
                        return cf;
                    }
                }
            });
    }

    @Override
    public SessionTrees.BranchMappingTable getBranchMappingTable(String sourceBranch) {
        return getDelegate().getBranchMappingTable(sourceBranch);
    }

    @Override
    public List<String> getSessionTreeBranches(AuthenticatedPrincipal session) {
        return getDelegate().getSessionTreeBranches(session);
    }

    private void doPut(SessionTrees.BranchMappingTable branchMappingTable) throws NotPartitionOwnerException {
        // Validation runs first, so an invalid table throws before anything is logged to the
        // cluster, stored or broadcast.
        final InternalBranchMappingTable internal = getDelegate().validateBranchMappingTable(branchMappingTable);

        // The public table, not the validated internal form, is serialised. The same serialised
        // object is both logged and broadcast, so the cluster and the multiplexers receive one
        // representation.
        SerialisedObject serialised = getSerializer().serialise(branchMappingTable);
        // Logging precedes the local put. If logging throws NotPartitionOwnerException, the local
        // table and the multiplexers are left unchanged.
        logToCluster(internal, serialised);

        getDelegate().putLocal(internal);

        getMultiplexerManager().broadcast(state -> state.serialisedObject(serialised));
    }

    private void logToCluster(
            InternalBranchMappingTable internalMapping,
            SerialisedObject serialised) throws NotPartitionOwnerException {
        // A table with no branch mappings is removed from the replication log by its key instead
        // of being logged, so an empty table acts as a deletion in the cluster.
        if (internalMapping.getBranchMappings().isEmpty()) {
            getReplicationLogger().removeSerialisedObject(serialised.getKey());
        } else {
            getReplicationLogger().logSerialisedObject(serialised);
        }
    }

    @Override
    public void recoverFromCluster(List<SerialisedObject> clusterTables) {
        synchronized (getDelegate()) {
            // Takes a copy of the current local branches. Each branch matched by a cluster table
            // is struck off, so what remains exists only locally.
            final List<String> currentSessionBranches = new ArrayList<>(getDelegate().getSessionTreeBranches());

            clusterTables.forEach(serialised -> {
                try {
                    final SessionTrees.BranchMappingTable table =
                        (SessionTrees.BranchMappingTable) getSerializer().deserialise(serialised);

                    getDelegate().replaceLocal(table);
                    // List.remove(Object) drops only the first equal entry. A branch not in the
                    // list is simply ignored.
                    currentSessionBranches.remove(table.getSessionTreeBranch());

                    getMultiplexerManager().broadcast((state) -> state.serialisedObject(serialised));
                } catch (SerialisedObjectException ex) {
                    logError(serialised.getKey(), ex);
                }
            });
            // Removes every local branch that no successfully deserialised cluster table named.
            currentSessionBranches.forEach(getDelegate()::removeLocal);
        }
    }
}
