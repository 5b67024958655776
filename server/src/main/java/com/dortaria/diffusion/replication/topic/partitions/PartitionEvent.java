package com.dortaria.diffusion.replication.topic.partitions;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A change in the state of a partition that this server owns, replicated to
 * the other members.
 */
@Immutable
public final class PartitionEvent {

    /**
     * The kinds of change.
     */
    public enum Type {
        /** This server has claimed the partition and is recovering it. */
        PARTITION_GAINED,
        /** This server has recovered the partition. */
        PARTITION_RECOVERED,
        /** This server has recovered the configuration held by partition 0. */
        PARTITION_0_CONFIGURATION_RECOVERED,
        /** This server no longer owns the partition. */
        PARTITION_LOST
    }

    private final Type type;
    private final PartitionGeneration partitionGeneration;

    /**
     * Constructor.
     *
     * @param type the kind of change
     * @param partitionGeneration the partition and its generation
     */
    public PartitionEvent(Type type, PartitionGeneration partitionGeneration) {
        this.type = Objects.requireNonNull(type);
        this.partitionGeneration = Objects.requireNonNull(partitionGeneration);
    }

    /**
     * @return the kind of change
     */
    public Type getType() {
        return type;
    }

    /**
     * @return the partition and its generation
     */
    public PartitionGeneration getPartitionGeneration() {
        return partitionGeneration;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PartitionEvent)) {
            return false;
        }
        final PartitionEvent other = (PartitionEvent) o;
        return type == other.type && partitionGeneration.equals(other.partitionGeneration);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, partitionGeneration);
    }

    @Override
    public String toString() {
        return "PartitionEvent[" + type + ", " + partitionGeneration + ']';
    }
}
