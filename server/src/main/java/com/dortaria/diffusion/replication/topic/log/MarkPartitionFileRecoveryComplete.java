package com.dortaria.diffusion.replication.topic.log;

import com.hazelcast.map.EntryProcessor;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Records in a partition log that the partition has been recovered from the files, if the partition still has the expected generation and update.
 */
@Immutable
public final class MarkPartitionFileRecoveryComplete implements EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> {

    private static final long serialVersionUID = 1L;

    private final int generation;
    private final int update;

    /**
     * Constructor.
     *
     * @param generation the generation the partition must have
     * @param update the update the partition log must have
     */
    public MarkPartitionFileRecoveryComplete(int generation, int update) {
        this.generation = generation;
        this.update = update;
    }

    @Override
    public PartitionLog.AppendResult process(Map.Entry<Integer, PartitionLog> entry) {
        final PartitionLog log = entry.getValue();
        if (log == null) {
            return PartitionLog.AppendResult.NOT_OWNER;
        }
        final PartitionLog.AppendResult result = log.markFileRecoveryComplete(generation, update);
        if (result == PartitionLog.AppendResult.SUCCESS) {
            entry.setValue(log);
        }
        return result;
    }

    /**
     * @return the generation the partition must have
     */
    public int getGeneration() {
        return generation;
    }

    /**
     * @return the update the partition log must have
     */
    public int getUpdate() {
        return update;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + generation + ", " + update + ']';
    }
}
