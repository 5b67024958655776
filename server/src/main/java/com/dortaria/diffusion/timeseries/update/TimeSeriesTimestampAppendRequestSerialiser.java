/*
 * Encodes a timestamped append request as topic path, data type, value bytes and the event
 * timestamp, and reads them back in the same order. The data type is written and read by the
 * messaging send request serialiser's helpers.
 */
package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequestSerialiser;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link TimeSeriesTimestampAppendRequest}: topic path, value data type, value
 * and the timestamp of the event.
 */
@Immutable
@CommandSerialiser(spec = "time-series-timestamp-append-request", valueType = TimeSeriesTimestampAppendRequest.class)
public final class TimeSeriesTimestampAppendRequestSerialiser extends AbstractSerialiser<TimeSeriesTimestampAppendRequest> {

    @Override
    public void write(OutputStream out, TimeSeriesTimestampAppendRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getTopicPath());
        MessagingSendRequestSerialiser.writeDataType(out, value.getDataType());
        EncodedDataCodec.writeByteArray(out, value.getValue().toByteArray());
        // The timestamp, a long of milliseconds since the epoch per the request's contract, goes
        // last, after the value bytes.
        EncodedDataCodec.writeInt64(out, value.getTimestamp());
    }

    @Override
    protected TimeSeriesTimestampAppendRequest readUnchecked(InputStream in) throws IOException {
        final String topicPath = EncodedDataCodec.readString(in);
        // The data type decoding is shared with the messaging send request serialiser, so a change
        // there changes this format too.
        final DataType<?> dataType = MessagingSendRequestSerialiser.readDataType(in);
        final IBytes value = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        // The timestamp is read inside the constructor call, after topicPath, dataType and value
        // have already been taken from the stream, matching the write order.
        return new TimeSeriesTimestampAppendRequest(topicPath, dataType, value, EncodedDataCodec.readInt64(in));
    }
}
