/*
 * Answers a request for a source branch's mapping table by delegating to
 * BranchMappingTableServices. When no table is configured it responds with an empty table for that
 * branch instead of null, so the caller always receives a table.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;

import java.util.Collections;

import net.jcip.annotations.Immutable;

/**
 * Service that returns the branch mapping table for a session tree branch.
 *
 */
@Immutable
public final class GetBranchMappingTableService
    implements CommandService<String, SessionTrees.BranchMappingTable, AuthenticatedPrincipal> {
    private final BranchMappingTableServices services;

    /**
     * Constructor.
     *
     * @param services branch mapping table services.
     */
    public GetBranchMappingTableService(BranchMappingTableServices services) {
        this.services = services;
    }

    @Override
    public void onRequest(
        AuthenticatedPrincipal session,
        String sourceBranch,
        CommandService.ServiceCallback<SessionTrees.BranchMappingTable> callback) {
        final SessionTrees.BranchMappingTable table = services.getBranchMappingTable(sourceBranch);
        // A null here means no table is stored for the branch, because tables with no mappings are
        // dropped.
        if (table == null) {
            callback.respond(new BranchMappingTableImpl(sourceBranch, Collections.emptyList()));
        }
        else {
            callback.respond(table);
        }
    }
}
