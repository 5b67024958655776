package com.dortaria.diffusion.sessiontrees;

/**
 * BranchMappingQuery.
 */
public interface BranchMappingQuery {
}
