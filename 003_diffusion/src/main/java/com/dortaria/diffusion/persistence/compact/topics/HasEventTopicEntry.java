package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.internal.BinaryDeltaType;
import com.dortaria.diffusion.datatype.internal.BytesDataType;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

/**
 * A topic entry that also holds the last time series event applied to it.
 */
abstract class HasEventTopicEntry extends AbstractTopicEntry {

    /**
     * Data type for IBytes events.
     */
    protected static final TimeSeriesEventDataType<IBytes> IBYTES_EVENT_DATA_TYPE =
        new TimeSeriesEventDataType<>("event data type", BytesDataType.INSTANCE);

    private TimeSeries.Event<IBytes> lastEvent;
    /**
     * Stays 0 until the first VALUE update and returns to 0 after reset.
     */
    private byte valueOrigin;

    /**
     * Create a new one.
     *
     * @param addRecord     non-null add topic record to map path to
     * @param specification the topic specification
     */
    HasEventTopicEntry(AddTopicRecord addRecord, InternalTopicSpecification<?> specification) {
        super(addRecord, specification);
    }

    /**
     * Apply an update to the event data.
     *
     * @param rec non-null update record
     */
    protected final void applyUpdateInternal(UpdateTopicRecord rec) {
        final IBytes newValue = rec.getData();
        final byte updOrigin = rec.origin();

        // A VALUE update replaces both the event and its origin.
        if (rec.getUpdateType() == UpdateTopicRecord.UpdateType.VALUE) {
            // Easy - a total replacement
            lastEvent = IBYTES_EVENT_DATA_TYPE.readValue(newValue);
            valueOrigin = updOrigin;
        }
        else {
            // The delta is applied to the event currently held. That event is null before any
            // VALUE update and after reset or markRemoved.
            final BinaryDeltaType<TimeSeries.Event<IBytes>, ArrayIBytes> deltaType = IBYTES_EVENT_DATA_TYPE.binaryDeltaType();
            final BinaryDelta delta = deltaType.readDelta(newValue);
            lastEvent = deltaType.apply(lastEvent, delta);
            // Origin is unchanged by a delta
        }
    }

    /**
     * Returns the last event.
     *
     * @return the last event
     */
    protected final TimeSeries.Event<IBytes> event() {
        return lastEvent;
    }

    /**
     * Returns the origin of the value.
     *
     * @return the origin of the value
     */
    protected final byte valueOrigin() {
        return valueOrigin;
    }

    /**
     * Reset the topic entry.
     */
    protected final void reset() {
        // Unlike markRemoved, this also clears the origin.
        lastEvent = null;
        valueOrigin = 0;
    }

    @Override
    public void markRemoved() {
        super.markRemoved();
        // The value origin is kept. Only the event is dropped.
        lastEvent = null;
    }

}
