/*
 * Compacts a value topic to a single value record. prepareUpdate scans the topic's update records
 * and notes the last record number, the last value record number and, if the log was already
 * compacted, the size of the first record. applyUpdate then skips everything before that last
 * value, applies the rest in turn, and at the last record writes the result once as a VALUE record
 * carrying the origin of the last value applied. commitPersistenceBytes reports the final value's
 * size minus the starting size.
 */
package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordHandler;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import net.jcip.annotations.NotThreadSafe;

/**
 * A stateful topic store entry for value topics.
 */
@NotThreadSafe
final class StreamingValueTopicEntry<T> extends AbstractTopicEntry implements StreamingTopicEntry {
    private final DataType<T> dataType;
    private final TopicMetrics metrics;
    private IBytes value;
    /**
     * -1 until a value record has been applied.
     */
    private byte valueOrigin = -1;
    private int finalUpdateRecordNumber;
    private int finalValueUpdateRecordNumber;
    private boolean startingSizeCaptured;
    private int startingSize;
    private int retainedSize;

    /**
     * Constructor.
     */
    /* package */ StreamingValueTopicEntry(TopicMetrics metrics,
        AddTopicRecord addRecord,
        InternalTopicSpecification<?> specification,
        DataType<T> dataType) {

        super(addRecord, specification);
        this.dataType = dataType;
        this.metrics = metrics;
    }

    @Override
    public void applyUpdate(UpdateTopicRecord updateRecord,
            int recordNumber,
            PersistenceRecordHandler handler) throws PersistenceException {
        // Example: values at records 3 and 8, deltas at 5 and 9. Records 3 and 5 are skipped, 8
        // sets the value, and 9 applies its delta and triggers the write.
        if (recordNumber < finalValueUpdateRecordNumber) {
            //Not a value stream, so can discard anything before the last value
            return;
        }
        applyUpdate(updateRecord.toIndependentRecord());
        if (recordNumber == finalUpdateRecordNumber) {
            //Retained size is the size of the final value
            retainedSize = currentSize();
            if (value != null) {
                final AddTopicRecord addRecord = getAddRecord();
                handler.accept(
                        new UpdateTopicRecord(
                                valueOrigin,
                                addRecord.getStoreId(),
                                addRecord.getTopicId(),
                                UpdateTopicRecord.UpdateType.VALUE,
                                value
                        )
                );
                // retainedSize was taken before the value is dropped, so commitPersistenceBytes
                // still sees the final size.
                value = null;
            }
        }
    }

    /**
     * Apply an update record to this entry.
     */
    private void applyUpdate(UpdateTopicRecord updateRecord) throws PersistenceException {
        IBytes data = updateRecord.getData();
        final byte origin = updateRecord.origin();
        if (updateRecord.getUpdateType() == UpdateTopicRecord.UpdateType.VALUE) {
            value = data;
            valueOrigin = origin;
        } else {
            // Happens when no value record has been applied yet. An example is a log with only
            // deltas for this topic, which leaves finalValueUpdateRecordNumber at 0.
            if (value == null) {
                throw new PersistenceException("Delta [" + updateRecord + "] without value for topic ["
                    + getAddRecord() + "]");
            }
            // Deltas are applied to the serialized bytes directly, without decoding a T value.
            final DeltaType<Bytes, BinaryDelta> deltaType = dataType.serializedBinaryDeltaType();
            final BinaryDelta binaryDelta = deltaType.readDelta(data);
            value = IBytes.toIBytes(deltaType.apply(value, binaryDelta));
        }
    }

    @Override
    public void prepareUpdate(UpdateTopicRecord record, int recordNumber, boolean alreadyCompacted) {
        // Only the first prepared record sets the starting size, and only when the log was already
        // compacted; its data length stands for the bytes held before this compaction.
        if (!startingSizeCaptured) {
            startingSizeCaptured = true;
            if (alreadyCompacted) {
                startingSize = record.getData().length();
            }
        }
        if (record.getUpdateType() == UpdateTopicRecord.UpdateType.VALUE) {
            finalValueUpdateRecordNumber = recordNumber;
        }
        // Every record moves this forward, so applyUpdate writes at the last record, whether it is
        // a value or a delta.
        finalUpdateRecordNumber = recordNumber;
    }

    @Override
    public void markRemoved() {
        super.markRemoved();
        // After removal nothing counts as retained, so commitPersistenceBytes reports the negated
        // starting size.
        retainedSize = 0;
        value = null;
    }

    @Override
    public void commitPersistenceBytes() {
        metrics.addPersistenceBytes(retainedSize - startingSize);
    }

    private int currentSize() {
        return value == null ? 0 : value.length();
    }
}
