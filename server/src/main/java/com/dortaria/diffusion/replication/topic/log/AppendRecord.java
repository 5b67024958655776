package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.hazelcast.map.EntryProcessor;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Appends a record to a partition log if the partition still has the expected generation and update.
 */
@Immutable
public final class AppendRecord implements EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> {

    private static final long serialVersionUID = 1L;

    private final int generation;
    private final int update;
    private final PersistenceRecord record;

    /**
     * Constructor.
     *
     * @param generation the generation the partition must have
     * @param update the update the partition log must have
     * @param record the record
     */
    public AppendRecord(int generation, int update, PersistenceRecord record) {
        this.generation = generation;
        this.update = update;
        this.record = record;
    }

    @Override
    public PartitionLog.AppendResult process(Map.Entry<Integer, PartitionLog> entry) {
        final PartitionLog log = entry.getValue();
        if (log == null) {
            return PartitionLog.AppendResult.NOT_OWNER;
        }
        final PartitionLog.AppendResult result = log.append(generation, update, record);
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

    /**
     * @return the record
     */
    public PersistenceRecord getRecord() {
        return record;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + generation + ", " + update + ", " + record + ']';
    }
}
