package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.persistence.records.PersistenceRecord;

import net.jcip.annotations.Immutable;

/**
 * Appends a record to a partition log if the partition still has the expected generation and update.
 */
@Immutable
public final class AppendRecord extends ConditionalLogUpdate<PersistenceRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param generation the generation the partition must have
     * @param update the update the partition log must have
     * @param record the record
     */
    public AppendRecord(int generation, int update, PersistenceRecord record) {
        super(generation, update, record);
    }

    @Override
    PartitionLog.AppendResult apply(PartitionLog log, int generation, int update, PersistenceRecord content) {
        return log.append(generation, update, content);
    }

    /**
     * @return the record
     */
    public PersistenceRecord getRecord() {
        return content();
    }
}
