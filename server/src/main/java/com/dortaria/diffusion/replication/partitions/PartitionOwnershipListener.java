package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;

/**
 * Listens to the claims of partitions.
 */
public interface PartitionOwnershipListener {

    /**
     * This server has claimed a partition.
     *
     * @param notification the partition and its new generation
     * @param recoverPartition recovers the partition's state
     */
    void onPartitionClaimed(PartitionGeneration notification, RecoverPartition recoverPartition);

    /**
     * A peer has claimed a partition.
     *
     * @param notification the partition and its new generation
     */
    void onPartitionClaimedByPeer(PartitionGeneration notification);
}
