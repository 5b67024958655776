package com.dortaria.diffusion.clustering.routing;

import com.dortaria.diffusion.clustering.ClusterMember;

/**
 * Finds the cluster member that owns a topic path or a partition.
 */
public interface ClusterRouting {

    /**
     * @param path a topic path
     * @return the member that owns the partition of the path, or null if it
     *         is not known
     */
    ClusterMember routeToPathOwner(String path);

    /**
     * @param partitionId a partition
     * @return the member that owns the partition, or null if it is not known
     */
    ClusterMember partitionIdToClusterMember(int partitionId);
}
