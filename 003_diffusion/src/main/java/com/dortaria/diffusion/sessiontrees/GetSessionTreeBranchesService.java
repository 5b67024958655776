/*
 * Answers a request that carries no payload by asking the branch mapping services for the session
 * tree branches visible to the requesting principal, then responding with them wrapped in a branch
 * list.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;

import net.jcip.annotations.Immutable;

/**
 * Service that retrieves the session tree branches visible to a session.
 */
@Immutable
public final class GetSessionTreeBranchesService implements
    CommandService<Void, SessionTreeBranchList, AuthenticatedPrincipal> {

    private final BranchMappingTableServices services;

    public GetSessionTreeBranchesService(BranchMappingTableServices services) {
        this.services = services;
    }

    @Override
    public void onRequest(
        AuthenticatedPrincipal session,
        Void nada,
        ServiceCallback<SessionTreeBranchList> callback) {
        // The response is sent on the calling thread. If the lookup throws, respond is never
        // called and the exception leaves onRequest.
        callback.respond(new SessionTreeBranchList(services.getSessionTreeBranches(session)));
    }
}
