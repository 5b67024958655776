package com.dortaria.diffusion.replication.partitions;

/**
 * An update of a partition log, made with the generation and update that the
 * log must have for it to apply.
 *
 * @param <R> the type of the result
 * @param <E> the type of the exception the update may throw
 */
@FunctionalInterface
public interface PartitionUpdate<R, E extends Exception> {

    /**
     * Make the update.
     *
     * @param generation the generation of the partition
     * @param expectedUpdate the update the partition log must have
     * @return the result
     * @throws E if the update fails
     */
    R update(int generation, int expectedUpdate) throws E;
}
