/*
 * Answers a request that carries no payload with the session tree branches the branch mapping
 * services report for the requesting principal, wrapped in a SessionTreeBranchList inside an
 * already completed stage.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Services to get the list of session tree branches.
 */
@Immutable
public final class GetSessionTreeBranchesService implements Service<Void, SessionTreeBranchList, AuthenticatedPrincipal> {
  private final BranchMappingTableServices services;

  /**
   * Constructor.
   *
   * @param services service to list session tree branches
   */
  public GetSessionTreeBranchesService(
      BranchMappingTableServices services) {
    this.services = services;
  }

  /**
   * The request value is ignored; only the principal passed on to the services can affect the
   * result.
   */
  @Override
  public CompletionStage<SessionTreeBranchList> onRequest(AuthenticatedPrincipal session, Void nada) {
    return CompletableFuture.completedFuture(
        new SessionTreeBranchList(services.getSessionTreeBranches(session)));
  }
}
