package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.replication.ReplicableServices;

/**
 * Branch mapping table services whose tables are replicated across a cluster.
 */
public interface ReplicationBranchMappingTableServices extends BranchMappingTableServices, ReplicableServices {
}
