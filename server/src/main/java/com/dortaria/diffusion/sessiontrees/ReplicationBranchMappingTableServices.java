package com.dortaria.diffusion.sessiontrees;

/**
 * ReplicationBranchMappingTableServices.
 */
public interface ReplicationBranchMappingTableServices {
}
