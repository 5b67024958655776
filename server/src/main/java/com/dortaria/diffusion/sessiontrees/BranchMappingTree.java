package com.dortaria.diffusion.sessiontrees;

/**
 * BranchMappingTree.
 */
public interface BranchMappingTree {
}
