package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.persistence.PersistenceRecords;
import com.hazelcast.core.ReadOnly;
import com.hazelcast.map.EntryProcessor;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Reads the records of a partition log if the partition still has the expected generation; null if it does not.
 */
@Immutable
public final class TryGetOwnedPartitionRecords implements EntryProcessor<Integer, PartitionLog, PersistenceRecords>, ReadOnly {

    private static final long serialVersionUID = 1L;

    private final int generation;

    /**
     * Constructor.
     *
     * @param generation the generation the partition must have
     */
    public TryGetOwnedPartitionRecords(int generation) {
        this.generation = generation;
    }

    @Override
    public PersistenceRecords process(Map.Entry<Integer, PartitionLog> entry) {
        final PartitionLog log = entry.getValue();
        if (log == null || log.getGeneration() != generation) {
            return null;
        }
        return new PersistenceRecords(log.getRecords());
    }

    /**
     * @return the generation the partition must have
     */
    public int getGeneration() {
        return generation;
    }

    @Override
    public EntryProcessor<Integer, PartitionLog, PersistenceRecords> getBackupProcessor() {
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + generation + ']';
    }
}
