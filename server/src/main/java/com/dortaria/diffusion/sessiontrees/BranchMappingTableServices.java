package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The session branch mapping services.
 *
 */
public interface BranchMappingTableServices extends Startable {
    /**
     * Configures a mapping table.
     *
     * @param session the session updating the branch mapping table.
     * @param branchMappingTable the branch mapping table.
     * @return the completion future.
     */
    public CompletableFuture<Void> putBranchMappingTable(
            SessionDescription session,
            SessionTrees.BranchMappingTable branchMappingTable);

    /**
     * Returns the mapping table.
     *
     * @param sourceBranch the session tree source branch.
     * @return the branch mapping table.
     */
    public SessionTrees.BranchMappingTable getBranchMappingTable(String sourceBranch);

    /**
     * Returns all the session branches
     * mapped by the configuration.
     *
     * @param session the requesting session.
     * @return the session tree branches.
     */
    public List<String> getSessionTreeBranches(AuthenticatedPrincipal session);
}
