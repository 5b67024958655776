/*
 * Holds one branch of the session tree with its ordered branch mappings as an immutable value,
 * with equality, hashing and text all based on both fields.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;

import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A branch mapping table as the client API describes it.
 */
@Immutable
public final class BranchMappingTableImpl implements SessionTrees.BranchMappingTable {

    private final String sessionTreeBranch;
    private final List<SessionTrees.BranchMapping> branchMappings;

    /**
     * Constructor.
     *
     * @param sessionTreeBranch the branch of the session tree
     * @param branchMappings the mappings, in order
     */
    public BranchMappingTableImpl(String sessionTreeBranch, List<? extends SessionTrees.BranchMapping> branchMappings) {
        // A null branch fails here with a NullPointerException, so the getters, equals and
        // hashCode never see null.
        this.sessionTreeBranch = Objects.requireNonNull(sessionTreeBranch);
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list don't show
        // here; it throws on a null list or a null mapping.
        this.branchMappings = List.copyOf(branchMappings);
    }

    @Override
    public String getSessionTreeBranch() {
        return sessionTreeBranch;
    }

    @Override
    public List<SessionTrees.BranchMapping> getBranchMappings() {
        return branchMappings;
    }

    @Override
    public boolean equals(Object o) {
        // Only another BranchMappingTableImpl can be equal, not another implementation of the
        // interface with the same contents, and the order of the mappings counts.
        return this == o || o instanceof BranchMappingTableImpl &&
            sessionTreeBranch.equals(((BranchMappingTableImpl) o).sessionTreeBranch) &&
            branchMappings.equals(((BranchMappingTableImpl) o).branchMappings);
    }

    @Override
    public int hashCode() {
        return 31 * sessionTreeBranch.hashCode() + branchMappings.hashCode();
    }

    @Override
    public String toString() {
        return "BranchMappingTable[" + sessionTreeBranch + ", " + branchMappings + "]";
    }
}
