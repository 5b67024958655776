/*
 * Rebuilds and streams the final value of a value topic in two passes over the same records.
 * First, prepareUpdate notes the record number of the last full VALUE and of the last update of
 * any kind. Then applyUpdate skips everything before that VALUE, applies the rest, and hands the
 * value to the handler when the last update is reached. Persistence byte metrics move by the size
 * change of each applied update and by the full size on removal.
 */
package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordHandler;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
final class StreamingValueTopicEntry<T>
        extends ValueTopicEntry<T>
        implements StreamingTopicEntry {

    private final TopicMetrics metrics;
    /**
     * Both start at 0. They only mark the last records once prepareUpdate has seen every record
     * before applyUpdate runs.
     */
    private int finalUpdateRecordNumber;
    private int finalValueUpdateRecordNumber;

    StreamingValueTopicEntry(
            TopicMetrics metrics,
            AddTopicRecord addRecord,
            InternalTopicSpecification<?> specification,
            DataType<T> dataType) {
        super(addRecord, specification, dataType);
        this.metrics = metrics;
    }

    @Override
    public void applyUpdate(
            UpdateTopicRecord record,
            int recordNumber,
            PersistenceRecordHandler handler)
            throws PersistenceException {
        // Records before the last VALUE are dropped because that VALUE replaces anything they
        // would build. For example, with a VALUE at 5 and deltas at 7 and 9, records 5, 7 and 9
        // are applied and the value is emitted at 9.
        if (recordNumber < finalValueUpdateRecordNumber) {
            // The update should be ignored
            return;
        }
        int oldSize = currentSize();
        applyUpdate(record);

        if (recordNumber == finalUpdateRecordNumber) {
            // Once we hit the last update then persist the value
            addValueTo(handler);
            // And reset the value
            resetValue();
        }
        // Measured after the reset, so emitting the value takes its bytes back out of the metric.
        metrics.addPersistenceBytes(currentSize() - oldSize);
    }

    @Override
    public void prepareUpdate(
            UpdateTopicRecord record,
            int recordNumber) {
        if (record.getUpdateType() == UpdateTopicRecord.UpdateType.VALUE) {
            finalValueUpdateRecordNumber = recordNumber;
        }
        finalUpdateRecordNumber = recordNumber;
    }

    @Override
    public void markRemoved() {
        metrics.addPersistenceBytes(-currentSize());
        super.markRemoved();
    }

    /**
     * @return the current size, 0 if there isn't any value
     */
    private int currentSize() {
        IBytes event = value();
        if (event == null) {
            return 0;
        }
        return event.length();
    }
}
