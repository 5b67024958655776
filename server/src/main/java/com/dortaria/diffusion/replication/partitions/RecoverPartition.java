package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;

import java.util.concurrent.Executor;

/**
 * A function that is invoked when a partition is claimed.
 *
 * <p>The function returns either an updated partition generation or the unchanged
 * partition generation.
 */
@FunctionalInterface
public interface RecoverPartition {

    /**
     * Called when this member has claimed a partition.
     * @param partitionGeneration The current partition generation
     * @param fileActionExecutor An executor that runs actions in after-action order
     * @return the partition generation, updated if the recovery changed it
     */
    PartitionGeneration onPartitionClaimed(PartitionGeneration partitionGeneration,
        Executor fileActionExecutor);
}
