package com.dortaria.diffusion.replication.partitions;

import net.jcip.annotations.Immutable;

/**
 * Result of a successful partition claim.
 */
@Immutable
public final class ClaimPartitionResult {

    private final int newGeneration;
    private final boolean fileRecoveryComplete;

    /**
     * Constructor.
     *
     * @param newGeneration new generation
     * @param fileRecoveryComplete whether or not file recovery has been completed
     */
    public ClaimPartitionResult(final int newGeneration, final boolean fileRecoveryComplete) {
        this.newGeneration = newGeneration;
        this.fileRecoveryComplete = fileRecoveryComplete;
    }

    /**
     * @return The new partition generation.
     */
    public int getNewGeneration() {
        return newGeneration;
    }

    /**
     * @return whether file recovery has been completed
     */
    public boolean isFileRecoveryComplete() {
        return fileRecoveryComplete;
    }

    @Override
    public int hashCode() {
        // For example, generation 5 with recovery complete gives 5 * 31 + Boolean.hashCode(true) =
        // 155 + 1231 = 1386.
        final int prime = 31;
        int result = newGeneration;
        result = prime * result + Boolean.hashCode(fileRecoveryComplete);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        // The class is final, so instanceof here is as strict as comparing classes.
        if (!(other instanceof ClaimPartitionResult)) {
            return false;
        }

        final ClaimPartitionResult casted = (ClaimPartitionResult) other;
        return newGeneration == casted.newGeneration
            && fileRecoveryComplete == casted.fileRecoveryComplete;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + newGeneration + ", " + fileRecoveryComplete + "]";
    }
}
