package com.dortaria.diffusion.replication.topic.partitions;

import net.jcip.annotations.Immutable;

/**
 * Simple wrapper object to store the partition and generation of a replica.
 */
@Immutable
public final class PartitionGeneration {

    /**
     * Instances never change. A changed flag is produced as a new object by
     * withFileRecoveryComplete.
     */
    private final int partition;
    private final int generation;
    private final boolean fileRecoveryComplete;

    /**
     * Constructor.
     *
     * @param partition The partition.
     * @param generation The generation.
     * @param fileRecoveryComplete The file and log recovery flag.
     */
    public PartitionGeneration(int partition, int generation, boolean fileRecoveryComplete) {
        this.partition = partition;
        this.generation = generation;
        this.fileRecoveryComplete = fileRecoveryComplete;
    }

    /**
     * @return The partition.
     */
    public int getPartition() {
        return partition;
    }

    /**
     * @return The generation.
     */
    public int getGeneration() {
        return generation;
    }

    /**
     * @return If the file and log recovery is complete
     */
    public boolean isFileRecoveryComplete() {
        return fileRecoveryComplete;
    }

    /**
     * Sets file recovery complete.
     * @return a new {@link PartitionGeneration} with file recovery complete.
     */
    public PartitionGeneration withFileRecoveryComplete() {
        // Always returns a new instance, even if the flag is already true. The receiver is left
        // unchanged.
        return new PartitionGeneration(partition, generation, true);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares. Two instances that differ only in the
        // recovery flag are not equal.
        int result = partition;
        result = (31 * result) + generation;
        result = (31 * result) + Boolean.hashCode(fileRecoveryComplete);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PartitionGeneration)) {
            return false;
        }
        PartitionGeneration other = (PartitionGeneration) o;
        return partition == other.partition
                && generation == other.generation
                && fileRecoveryComplete == other.fileRecoveryComplete;
    }

    @Override
    public String toString() {
        // For example, partition 3, generation 5 with recovery complete gives
        // "PartitionGeneration[3, 5, true]".
        return getClass().getSimpleName()
            + '['
            + partition
            +  ", "
            + generation
            + ", "
            + fileRecoveryComplete
            + ']';
    }
}
