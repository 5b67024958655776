package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.command.commands.routing.SerialisedObjectClusterServices;

/**
 * Branch mapping table services whose tables are replicated across a cluster.
 */
public interface ReplicationBranchMappingTableServices extends BranchMappingTableServices, SerialisedObjectClusterServices {
}
