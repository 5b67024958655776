package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.data.TimeSeriesTopicImpl;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * Maps the value of each time series event to the part of it at a pointer, as the {@code as <value(pointer)>}
 * clause of a topic view specifies. The event metadata is kept.
 */
@Immutable
final class TimeSeriesValueMapping {

    /**
     * The data type of serialised time series events with serialised values.
     */
    static final TimeSeriesEventDataType<IBytes> IBYTES_EVENT_DATA_TYPE = TimeSeriesTopicImpl.IBYTES_EVENT_DATA_TYPE;

    private final JSONPointer thePointer;

    /**
     * Constructor.
     *
     * @param pointer the pointer to the part of each event value
     */
    TimeSeriesValueMapping(JSONPointer pointer) {
        thePointer = pointer;
    }

    /**
     * Map an event.
     *
     * @param event the serialised event
     * @return the serialised event with the part of its value at the pointer, or {@code null} if the value has no
     *         such part
     */
    IBytes newValue(IBytes event) {
        final TimeSeries.Event<IBytes> sourceEvent = IBYTES_EVENT_DATA_TYPE.readValue(event);
        final IBytes sourceValue = sourceEvent.value();
        final IBytes part;
        try {
            part = CborIndex.buildIndex(sourceValue).createCursor(sourceValue).readValueCopy(thePointer);
        }
        catch (IOException e) {
            return null;
        }
        return part == null ? null : IBytes.toIBytes(IBYTES_EVENT_DATA_TYPE.toBytes(sourceEvent.withValue(part)));
    }

    @Override
    public int hashCode() {
        return thePointer.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TimeSeriesValueMapping && thePointer.equals(((TimeSeriesValueMapping) obj).thePointer);
    }
}
