package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.persistence.records.PersistenceRecord;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Appends records to a partition log, all or none, if the partition still has the expected generation and update.
 */
@Immutable
public final class AppendRecords extends ConditionalLogUpdate<List<PersistenceRecord>> {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param generation the generation the partition must have
     * @param update the update the partition log must have
     * @param records the records
     */
    public AppendRecords(int generation, int update, List<PersistenceRecord> records) {
        super(generation, update, records);
    }

    @Override
    PartitionLog.AppendResult apply(PartitionLog log, int generation, int update, List<PersistenceRecord> content) {
        return log.append(generation, update, content);
    }

    /**
     * @return the records
     */
    public List<PersistenceRecord> getRecords() {
        return content();
    }
}
