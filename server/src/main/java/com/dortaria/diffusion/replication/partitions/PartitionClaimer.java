package com.dortaria.diffusion.replication.partitions;

import java.util.function.Supplier;

/**
 * Claims partitions of the cluster for this server.
 */
public interface PartitionClaimer {

    /**
     * Claim a partition.
     *
     * @param partitionId the partition
     */
    void claimPartition(int partitionId);

    /**
     * Supplies the partition claimer, which is built only when first
     * needed.
     */
    @FunctionalInterface
    interface PartitionClaimerSupplier extends Supplier<PartitionClaimer> {
    }
}
