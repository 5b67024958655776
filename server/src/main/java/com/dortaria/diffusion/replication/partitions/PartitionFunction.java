package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;

/**
 * An action run while a partition is locked.
 *
 * @param <R> the type of the result
 * @param <E> the type of the exception the action may throw
 */
@FunctionalInterface
public interface PartitionFunction<R, E extends Exception> {

    /**
     * Run the action.
     *
     * @param partitionGeneration the partition and its current generation
     * @param ownedByThisMember true if this server owns the partition
     * @return the result
     * @throws E if the action fails
     */
    R apply(PartitionGeneration partitionGeneration, boolean ownedByThisMember) throws E;
}
