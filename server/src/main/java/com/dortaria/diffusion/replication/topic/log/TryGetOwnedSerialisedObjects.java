package com.dortaria.diffusion.replication.topic.log;

import com.hazelcast.core.ReadOnly;
import com.hazelcast.map.EntryProcessor;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Reads the serialised objects of partition log 0 if the partition still has the expected generation; null if it does not.
 */
@Immutable
public final class TryGetOwnedSerialisedObjects implements EntryProcessor<Integer, PartitionLog, SerialisedObjects>, ReadOnly {

    private static final long serialVersionUID = 1L;

    private final int generation;

    /**
     * Constructor.
     *
     * @param generation the generation the partition must have
     */
    public TryGetOwnedSerialisedObjects(int generation) {
        this.generation = generation;
    }

    @Override
    public SerialisedObjects process(Map.Entry<Integer, PartitionLog> entry) {
        final PartitionLog log = entry.getValue();
        if (log == null || log.getGeneration() != generation) {
            return null;
        }
        return log.getSerialisedObjects();
    }

    /**
     * @return the generation the partition must have
     */
    public int getGeneration() {
        return generation;
    }

    @Override
    public EntryProcessor<Integer, PartitionLog, SerialisedObjects> getBackupProcessor() {
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + generation + ']';
    }
}
