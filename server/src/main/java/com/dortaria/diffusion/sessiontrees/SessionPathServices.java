package com.dortaria.diffusion.sessiontrees;

import java.util.List;

/**
 * Told of the session paths that branch mappings make possible.
 */
public interface SessionPathServices {

    /**
     * @param sessionTreeBranch a branch of the session tree
     * @param branchMappings its mappings
     */
    void updatePotentialSessionPaths(String sessionTreeBranch, List<InternalBranchMapping> branchMappings);
}
