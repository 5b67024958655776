package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A service to route "put" operations for branch mapping
 * related to SessionTrees.
 */
@Immutable
public final class PutBranchMappingTableService
    implements Service<SessionTrees.BranchMappingTable, Void, SessionDescription> {
  private final BranchMappingTableServices services;

  /**
   * Constructor.
   *
   * @param services service to put branch mapping table
   */
  public PutBranchMappingTableService(
      BranchMappingTableServices services) {
    this.services = services;
  }

  @Override
  public CompletionStage<Void> onRequest(SessionDescription session,
      SessionTrees.BranchMappingTable branchMappingTable) {
    // The returned future completes when the put is done, and completes exceptionally if the table
    // is rejected.
    return services.putBranchMappingTable(session, branchMappingTable);
  }
}
