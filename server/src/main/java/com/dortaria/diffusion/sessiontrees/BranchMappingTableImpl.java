package com.dortaria.diffusion.sessiontrees;

/**
 * BranchMappingTableImpl.
 */
public class BranchMappingTableImpl {
}
