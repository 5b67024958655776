package com.dortaria.diffusion.timeseries.datatype;

import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.client.features.TimeSeries.EventMetadata;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.AbstractDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * The data type of time series events whose values have a given data type.
 * <p>
 * An original event is serialised as a 0 byte, its metadata, the value length and the value. An
 * edit event is serialised as a 1 byte, its own metadata, the original event's metadata, the
 * value length and the value. Metadata is written by {@link EventMetadataImpl#writeMetadata}.
 *
 * @param <V> the value type
 */
@Immutable
public final class TimeSeriesEventDataType<V> extends AbstractDataType<Event<V>> {

    private final DataType<V> theValueDataType;

    /**
     * Constructor.
     *
     * @param typeName the name of the type
     * @param valueDataType the data type of the event values
     */
    public TimeSeriesEventDataType(String typeName, DataType<V> valueDataType) {
        super(typeName);
        theValueDataType = valueDataType;
    }

    /**
     * @param <V> the value type
     * @param valueDataType the data type of the event values
     * @return the event data type
     */
    public static <V> TimeSeriesEventDataType<V> create(DataType<V> valueDataType) {
        return new TimeSeriesEventDataType<>(valueDataType.getTypeName() + " event", valueDataType);
    }

    @Override
    public IBytes toBytes(Event<V> event) {
        final IBytesOutputStreamImpl out = new IBytesOutputStreamImpl();
        try {
            if (event.isEditEvent()) {
                EncodedDataCodec.writeByte(out, (byte) 1);
                EventMetadataImpl.writeMetadata(out, event);
                EventMetadataImpl.writeMetadata(out, event.originalEvent());
            }
            else {
                EncodedDataCodec.writeByte(out, (byte) 0);
                EventMetadataImpl.writeMetadata(out, event);
            }
            EncodedDataCodec.writeByteArray(out, theValueDataType.toBytes(event.value()).toByteArray());
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toIBytes();
    }

    @Override
    public Event<V> readValue(Bytes bytes) throws InvalidDataException {
        final IBytesInputStream in = IBytes.toIBytes(bytes).asInputStream();
        try {
            final byte kind = EncodedDataCodec.readByte(in);
            if (kind != 0 && kind != 1) {
                throw new InvalidDataException("Invalid time series event kind " + kind);
            }
            final EventMetadata metadata = EventMetadataImpl.readMetadata(in);
            final EventMetadata original = kind == 0 ? metadata : EventMetadataImpl.readMetadata(in);
            final V value = theValueDataType.readValue(EncodedDataCodec.readByteArray(in));
            if (in.available() > 0) {
                throw new InvalidDataException("Extra data after time series event");
            }
            return EventImpl.createEvent(metadata, original, value);
        }
        catch (IOException e) {
            throw new InvalidDataException("Invalid time series event: " + e.getMessage(), e);
        }
    }
}
