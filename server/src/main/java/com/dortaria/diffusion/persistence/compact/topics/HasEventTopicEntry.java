/*
 * Keeps the latest time series event of a topic by replaying its update records in order. A value
 * record decodes a whole event and notes its origin, while a delta record patches the current
 * event in place. Subclasses read the result through event() and valueOrigin() and clear it with
 * reset(). A delta is only accepted after a value record has been applied since the last reset or
 * removal.
 */
package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.internal.BinaryDeltaType;
import com.dortaria.diffusion.datatype.internal.BytesDataType;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

/**
 * Topic entries that hold a time series event.
 */
/* package */ abstract class HasEventTopicEntry extends AbstractTopicEntry {
    /**
     * Codec for events whose values are raw bytes, used both to decode full values and to supply
     * the binary delta type for patches.
     */
    protected static final TimeSeriesEventDataType<IBytes> IBYTES_EVENT_DATA_TYPE =
            new TimeSeriesEventDataType<>("event data type", BytesDataType.INSTANCE);

    private Event<IBytes> lastEvent;
    /**
     * Origin of the last full value record, 0 by default; deltas leave it unchanged, so it stays
     * the origin of the value a delta chain started from.
     */
    private byte valueOrigin;

    /* package */ HasEventTopicEntry(AddTopicRecord addRecord,
            InternalTopicSpecification<?> specification) {
        super(addRecord, specification);
    }

    @Override
    public void markRemoved() {
        super.markRemoved();
        // Only the event is cleared here; valueOrigin keeps its last value until reset().
        lastEvent = null;
    }

    /**
     * Apply an update record.
     */
    protected final void applyUpdateInternal(UpdateTopicRecord updateRecord) throws PersistenceException {
        IBytes data = updateRecord.getData();
        byte origin = updateRecord.origin();
        if (updateRecord.getUpdateType() == UpdateTopicRecord.UpdateType.VALUE) {
            lastEvent = IBYTES_EVENT_DATA_TYPE.readValue(data);
            valueOrigin = origin;
        } else {
            // Reached when the first record after construction, reset() or removal is a delta,
            // since there is then no event to patch.
            if (lastEvent == null) {
                throw new PersistenceException(
                        "Delta [" + updateRecord + "] without value for time series topic [" + getAddRecord() + "]");
            }
            BinaryDeltaType<Event<IBytes>, ArrayIBytes> deltaType = IBYTES_EVENT_DATA_TYPE.binaryDeltaType();
            BinaryDelta binaryDelta = deltaType.readDelta(data);
            // The delta is applied to the decoded event and yields a new event, which replaces the
            // old one.
            lastEvent = deltaType.apply(lastEvent, binaryDelta);
        }
    }

    protected final Event<IBytes> event() {
        return lastEvent;
    }

    protected final byte valueOrigin() {
        return valueOrigin;
    }

    protected final void reset() {
        lastEvent = null;
        valueOrigin = 0;
    }
}
