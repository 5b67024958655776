package com.dortaria.diffusion.replication.topic.log;

import com.hazelcast.internal.serialization.impl.HeapData;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.spi.merge.MergingValue;
import com.hazelcast.spi.merge.SplitBrainMergePolicy;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * Merge policy for {@link PartitionLog}s. After a merge we want to take the log
 * with the highest generation, as that will have most recently decided who the
 * owner is.
 * <p>
 * Where possible, the generations are checked without deserialising the entire log.
 */
public final class PartitionLogMergePolicy
    implements SplitBrainMergePolicy<PartitionLog, MergingValue<PartitionLog>, PartitionLog> {

    private static final Logger LOG = I18nLogger.getLogger(PartitionLogMergePolicy.class);

    /**
     * Applied only to a log taken from the merging side, so it can be reclaimed after the merge.
     */
    private static PartitionLog markMergingLog(PartitionLog mergingLog) {
        mergingLog.setMerging();
        return mergingLog;
    }

    private static PartitionLogSerialiser.GenerationUpdate readSequences(MergingValue<PartitionLog> value) {
        // Reads generation and update straight from the raw bytes when possible, avoiding
        // deserialising every record.
        if (value.getRawValue() instanceof HeapData) {
            final HeapData heapData = (HeapData) value.getRawValue();
            try {
                // The serialised partition log starts at offset 12 of the raw data
                return PartitionLogSerialiser.readPrefix(heapData.toByteArray(), 12);
            } catch (IOException e) {
                // On failure, falls through to full deserialisation below.
                LOG.error("UNEXPECTED_ERROR", "Deserialisation failure", e);
            }
        }
        // Problem reading the raw data... deserialise to get generation
        final PartitionLog deserialized = value.getValue();
        return new PartitionLogSerialiser.GenerationUpdate(
            deserialized.getGeneration(), deserialized.getUpdate()
        );
    }

    @Override
    public PartitionLog merge(MergingValue<PartitionLog> mergingValue, MergingValue<PartitionLog> existingValue) {

        // With no existing entry, the merging log is taken and marked.
        if (existingValue == null) {
            return markMergingLog(mergingValue.getValue());
        }

        final PartitionLogSerialiser.GenerationUpdate existingSequences = readSequences(existingValue);
        final PartitionLogSerialiser.GenerationUpdate mergingSequences = readSequences(mergingValue);

        final PartitionLog chosen;
        // Higher generation wins. On equal generations the higher update wins, and a full tie
        // keeps the existing log. Example: existing (3, 5) against merging (3, 7) picks the
        // merging log, while existing (4, 0) against merging (3, 9) keeps the existing one.
        if (existingSequences.generation() >= mergingSequences.generation()) {
            if (existingSequences.generation() != mergingSequences.generation()
                || existingSequences.update() >= mergingSequences.update()) {
                // The existing log is returned unmarked.
                chosen = existingValue.getValue();
            } else {
                // same generation, higher update
                chosen = markMergingLog(mergingValue.getValue());
            }
        } else {
            // merging log has higher generation
            chosen = markMergingLog(mergingValue.getValue());
        }

        // Log that there's a possibility of data loss
        final int partitionId = chosen.getPartitionId();
        // Warned on every merge that had an existing value. Partition 0 has its own message key.
        if (partitionId == 0) {
            LOG.warn("QUORUM_NOT_CONFIGURED_POSSIBLE_DATA_LOSS_PARTITION0");
        } else {
            LOG.warn("QUORUM_NOT_CONFIGURED_POSSIBLE_DATA_LOSS", partitionId);
        }

        return chosen;
    }

    @Override
    public void writeData(ObjectDataOutput out) {
        // No-op: the policy has no state
    }

    @Override
    public void readData(ObjectDataInput in) {
        // No-op: the policy has no state
    }
}
