/*
 * Wraps a local branch mapping table service. Writes go through the partition 0 router and are
 * then validated, logged to the cluster replication log, applied locally and broadcast to
 * multiplexers, while reads go straight to the local delegate. Puts and cluster recovery both hold
 * the delegate's monitor, so a put never interleaves with a recovery that rebuilds the local
 * tables. Recovery replaces each table found in the cluster data and then removes local branches
 * that the cluster data does not contain.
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
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * A replicating implementation of {@link ReplicationBranchMappingTableServices}.
 *
 * This class is thread safe in that independent modifications of either the branch mapping
 * tables, or of session tree branches in the service, are linearized via delegating
 * synchronization.
 */
@ThreadSafe
public final class ReplicationBranchMappingTableServicesImpl extends
  AbstractReplaceableReplicationServices<BranchMappingTableServicesImpl, SessionTrees.BranchMappingTable> implements
  ReplicationBranchMappingTableServices {

  /**
   * Constructor.
   *
   * @param fileStore Branch mapping table file store.
   * @param branchMappingTree Branch mapping tree.
   * @param sessionIndex Session index.
   * @param sessionPathServices Session path services.
   * @param authorisation Authorisation service.
   * @param partition0ServiceRouter Executes operations on partition 0.
   * @param multiplexerManager Multiplexer manager.
   * @param replicationLogger Object logger that replicates cluster tables.
   * @param serialiser Serialises and deserialises branch mapping tables.
   */
  public ReplicationBranchMappingTableServicesImpl(
      BranchMappingTableFileStore fileStore,
      BranchMappingTree branchMappingTree,
      SessionIndex sessionIndex,
      SessionPathServices sessionPathServices,
      Authorisation authorisation,
      Partition0ServiceRouter partition0ServiceRouter,
      MultiplexerManager multiplexerManager,
      SerialisedObjectReplicationLogger replicationLogger,
      BranchMappingTablePersistenceSerialiser serialiser) {
    // The delegate is built here from the store, tree, index, path services and authorisation, and
    // the superclass is given only the branch mapping table key type.
    super(
        new BranchMappingTableServicesImpl(
            fileStore,
            branchMappingTree,
            sessionIndex,
            sessionPathServices,
            authorisation),
        fileStore,
        serialiser,
        partition0ServiceRouter,
        multiplexerManager,
        replicationLogger,
        Collections.singletonList(SerialisedKey.Type.BRANCH_MAPPING_TABLE));
  }

  @Override
  public CompletableFuture<Void> putBranchMappingTable(
      SessionDescription session,
      SessionTrees.BranchMappingTable branchMappingTable) {
    // The supplier holds the write logic; the router is given the session and the
    // PUT_BRANCH_MAPPING_TABLE service so the request can reach where partition 0 operations
    // execute.
    return getPartition0ServiceRouter().callOrRoute(
        session,
        CommonServices.PUT_BRANCH_MAPPING_TABLE,
        branchMappingTable,
        () -> {
          // Locking the delegate serialises this put against other puts and against
          // recoverFromCluster, which locks the same object.
          synchronized (getDelegate()) {
            try {
              doPut(branchMappingTable);
              return ConcurrencyUtilities.nullCompletedFuture();
            } catch (SessionTrees.InvalidBranchMappingException ex) {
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
    // Validation runs first, so an invalid table throws before anything is logged, stored or
    // broadcast. After it comes the cluster log, then the local store, then the broadcast, so if
    // logging throws NotPartitionOwnerException the local state is left unchanged.
    InternalBranchMappingTable table =
        getDelegate().validateBranchMappingTable(branchMappingTable);
    SerialisedObject serialised = getSerializer().serialise(branchMappingTable);
    logToCluster(table, serialised);
    getDelegate().putLocal(table);
    getMultiplexerManager().broadcast(state -> state.serialisedObject(serialised));
  }

  private void logToCluster(InternalBranchMappingTable table, SerialisedObject serialised)
      throws NotPartitionOwnerException {
    // A table with no mappings counts as a deletion: its key is removed from the replication log
    // instead of an empty table being logged.
    if (table.getBranchMappings().isEmpty()) {
      getReplicationLogger().removeSerialisedObject(serialised.getKey());
    } else {
      getReplicationLogger().logSerialisedObject(serialised);
    }
  }

  @Override
  public void recoverFromCluster(List<SerialisedObject> clusterTables) {
    synchronized (getDelegate()) {
      // The copy is taken before any replacement; each branch still left in it after the loop had
      // no table in the cluster data.
      List<String> currentSessionBranches =
          new ArrayList<>(getDelegate().getSessionTreeBranches());
      clusterTables.forEach(clusterTable -> {
        try {
          SessionTrees.BranchMappingTable table =
              getSerializer().deserialise(clusterTable);
          getDelegate().replaceLocal(table);
          // Removing the branch marks it as present in the cluster, so the cleanup below keeps it.
          currentSessionBranches.remove(table.getSessionTreeBranch());
          getMultiplexerManager().broadcast(state -> state.serialisedObject(clusterTable));
        } catch (SerialisedObjectException ex) {
          // A table that fails to deserialise is logged and skipped, and its branch stays in the
          // list, so the cleanup removes it locally too.
          logError(clusterTable.getKey(), ex);
        }
      });
      // Drops local branches missing from the cluster data; for example, with local branches a and
      // b and cluster data holding only a, just a remains.
      currentSessionBranches.forEach(getDelegate()::removeLocal);
    }
  }
}
