package com.dortaria.diffusion.sessiontrees;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * A branch mapping table with parsed mappings: the mappings of a branch of
 * the session tree, tried in order.
 */
@Immutable
public final class InternalBranchMappingTable {

    private final String sessionTreeBranch;
    private final List<InternalBranchMapping> branchMappings;

    /**
     * Constructor.
     *
     * @param sessionTreeBranch the branch of the session tree
     * @param branchMappings the mappings, in order
     */
    public InternalBranchMappingTable(String sessionTreeBranch, List<InternalBranchMapping> branchMappings) {
        this.sessionTreeBranch = Objects.requireNonNull(sessionTreeBranch);
        this.branchMappings = List.copyOf(branchMappings);
    }

    /** @return the branch of the session tree */
    public String getSessionTreeBranch() {
        return sessionTreeBranch;
    }

    /** @return the mappings, in order */
    public List<InternalBranchMapping> getBranchMappings() {
        return branchMappings;
    }

    /** @return the branches of the topic tree the mappings refer to */
    public Set<String> getTopicTreeBranches() {
        return branchMappings.stream().map(InternalBranchMapping::getTopicTreeBranch).collect(Collectors.toSet());
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof InternalBranchMappingTable &&
            sessionTreeBranch.equals(((InternalBranchMappingTable) o).sessionTreeBranch) &&
            branchMappings.equals(((InternalBranchMappingTable) o).branchMappings);
    }

    @Override
    public int hashCode() {
        return 31 * sessionTreeBranch.hashCode() + branchMappings.hashCode();
    }

    @Override
    public String toString() {
        return sessionTreeBranch + " " + branchMappings;
    }
}
