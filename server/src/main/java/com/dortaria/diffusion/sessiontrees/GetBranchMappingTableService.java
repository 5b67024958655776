/*
 * Answers a request naming a source branch with that branch's mapping table, taken synchronously
 * from the branch mapping services and wrapped in an already completed stage.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Services to get branch mapping table for a given source branch.
 */
@Immutable
public final class GetBranchMappingTableService
    implements Service<String, SessionTrees.BranchMappingTable, AuthenticatedPrincipal> {
  private final BranchMappingTableServices services;

  /**
   * Constructor.
   *
   * @param services service providing branch mapping table
   */
  public GetBranchMappingTableService(
      BranchMappingTableServices services) {
    this.services = services;
  }

  @Override
  public CompletionStage<SessionTrees.BranchMappingTable> onRequest(AuthenticatedPrincipal session,
      String sourceBranch) {
    SessionTrees.BranchMappingTable table = services.getBranchMappingTable(sourceBranch);
    // A missing table is answered with an empty mapping table for the requested branch rather than
    // null, so the returned stage never holds null; for example, an unknown branch "a" yields a
    // table for "a" with no mappings.
    if (table == null) {
      return CompletableFuture.completedFuture(
          new BranchMappingTableImpl(sourceBranch, Collections.emptyList()));
    }
    return CompletableFuture.completedFuture(table);
  }
}
