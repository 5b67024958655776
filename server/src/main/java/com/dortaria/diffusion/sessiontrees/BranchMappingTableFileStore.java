package com.dortaria.diffusion.sessiontrees;

/**
 * BranchMappingTableFileStore.
 */
public interface BranchMappingTableFileStore {
}
