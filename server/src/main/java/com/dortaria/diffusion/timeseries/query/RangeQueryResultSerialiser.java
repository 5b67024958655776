/*
 * Encodes a range query result as the value data type's name, a 64-bit selected count, a 32-bit
 * event count and then each event as a byte array, and decodes the fields back in that same order.
 * Events keep raw byte values through one shared event data type. The value data type travels
 * beside them by name and is turned back into a data type on reading through the lookup given to
 * the constructor.
 */
package com.dortaria.diffusion.timeseries.query;

import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.datatype.internal.BytesDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialises a {@link RangeQueryResult}: the value data type name, the selected count, the number
 * of events, then each event in its serialised form.
 */
@Immutable
public final class RangeQueryResultSerialiser extends AbstractSerialiser<RangeQueryResult> {

    /**
     * Shared by write and read, so each event is framed with byte values whatever the result's
     * value data type is.
     */
    private static final TimeSeriesEventDataType<IBytes> EVENT_DATA_TYPE =
        new TimeSeriesEventDataType<>("event data type", BytesDataType.INSTANCE);

    private final TopicTypeToDataType theDataTypes;

    /**
     * Constructor.
     *
     * @param dataTypes resolves the value data type by name
     */
    public RangeQueryResultSerialiser(TopicTypeToDataType dataTypes) {
        theDataTypes = dataTypes;
    }

    @Override
    public void write(OutputStream out, RangeQueryResult value) throws IOException {
        EncodedDataCodec.writeString(out, value.getValueDataType().getTypeName());
        EncodedDataCodec.writeInt64(out, value.getSelectedCount());
        // The reader sizes its list and its loop from this int, not from the selected count, so it
        // must equal the number of event arrays that follow.
        EncodedDataCodec.writeInt32(out, value.events().size());
        for (Event<IBytes> event : value.events()) {
            // Each event goes out as its own byte array, which readUnchecked takes back one array
            // at a time before parsing it.
            EncodedDataCodec.writeByteArray(out, EVENT_DATA_TYPE.toBytes(event).toByteArray());
        }
    }

    @Override
    protected RangeQueryResult readUnchecked(InputStream in) throws IOException {
        // The name is resolved in two steps: first to a topic type, then through the lookup to a
        // data type.
        final DataType<?> valueDataType = theDataTypes.get(DataTypesImpl.toTopicType(EncodedDataCodec.readString(in)));
        final long selected = EncodedDataCodec.readInt64(in);
        final int count = EncodedDataCodec.readInt32(in);
        final List<Event<IBytes>> events = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            events.add(EVENT_DATA_TYPE.readValue(EncodedDataCodec.readByteArray(in)));
        }
        return new RangeQueryResult(valueDataType, selected, events);
    }
}
