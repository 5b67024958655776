/*
 * Immutable list of session tree branch names, compared by contents and order.
 */
package com.dortaria.diffusion.sessiontrees;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The branches of the session tree that have branch mapping tables.
 */
@Immutable
public final class SessionTreeBranchList {

    private final List<String> sessionTreeBranches;

    /**
     * Constructor.
     *
     * @param sessionTreeBranches the branches
     */
    public SessionTreeBranchList(List<String> sessionTreeBranches) {
        // The copy is unmodifiable and detached from the caller's list, and a null list or null
        // entry throws NullPointerException; order and duplicates are kept.
        this.sessionTreeBranches = List.copyOf(sessionTreeBranches);
    }

    /** @return the branches */
    public List<String> getSessionTreeBranches() {
        return sessionTreeBranches;
    }

    @Override
    public boolean equals(Object o) {
        // Equal lists must hold the same branches in the same order, so [a, b] differs from [b,
        // a].
        return this == o || o instanceof SessionTreeBranchList &&
            sessionTreeBranches.equals(((SessionTreeBranchList) o).sessionTreeBranches);
    }

    @Override
    public int hashCode() {
        return sessionTreeBranches.hashCode();
    }

    @Override
    public String toString() {
        return "SessionTreeBranchList" + sessionTreeBranches;
    }
}
