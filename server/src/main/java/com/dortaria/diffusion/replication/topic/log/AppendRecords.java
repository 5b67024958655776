package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.hazelcast.map.EntryProcessor;

import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Appends records to a partition log, all or none, if the partition still has the expected generation and update.
 */
@Immutable
public final class AppendRecords implements EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> {

    private static final long serialVersionUID = 1L;

    private final int generation;
    private final int update;
    private final List<PersistenceRecord> records;

    /**
     * Constructor.
     *
     * @param generation the generation the partition must have
     * @param update the update the partition log must have
     * @param records the records
     */
    public AppendRecords(int generation, int update, List<PersistenceRecord> records) {
        this.generation = generation;
        this.update = update;
        this.records = records;
    }

    @Override
    public PartitionLog.AppendResult process(Map.Entry<Integer, PartitionLog> entry) {
        final PartitionLog log = entry.getValue();
        if (log == null) {
            return PartitionLog.AppendResult.NOT_OWNER;
        }
        final PartitionLog.AppendResult result = log.append(generation, update, records);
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
     * @return the records
     */
    public List<PersistenceRecord> getRecords() {
        return records;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + generation + ", " + update + ", " + records + ']';
    }
}
