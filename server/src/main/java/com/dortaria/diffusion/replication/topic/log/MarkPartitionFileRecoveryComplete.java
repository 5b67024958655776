package com.dortaria.diffusion.replication.topic.log;

import net.jcip.annotations.Immutable;

/**
 * Records in a partition log that the partition has been recovered from the files, if the partition still has the expected generation and update.
 */
@Immutable
public final class MarkPartitionFileRecoveryComplete extends ConditionalLogUpdate<Void> {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param generation the generation the partition must have
     * @param update the update the partition log must have
     */
    public MarkPartitionFileRecoveryComplete(int generation, int update) {
        super(generation, update, null);
    }

    @Override
    PartitionLog.AppendResult apply(PartitionLog log, int generation, int update, Void content) {
        return log.markFileRecoveryComplete(generation, update);
    }
}
