/*
 * Encodes an append request as topic path, data type and value bytes, and reads them back in that
 * same order. The data type is written and read by the messaging send request serialiser's
 * helpers, so both requests share one encoding of it.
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
 * The wire encoding of {@link TimeSeriesAppendRequest}: topic path, value data type and value.
 */
@Immutable
@CommandSerialiser(spec = "time-series-append-request", valueType = TimeSeriesAppendRequest.class)
public final class TimeSeriesAppendRequestSerialiser extends AbstractSerialiser<TimeSeriesAppendRequest> {

    @Override
    public void write(OutputStream out, TimeSeriesAppendRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getTopicPath());
        MessagingSendRequestSerialiser.writeDataType(out, value.getDataType());
        // The value is turned into a plain byte array for the codec, and reading wraps the array
        // back into IBytes.
        EncodedDataCodec.writeByteArray(out, value.getValue().toByteArray());
    }

    @Override
    protected TimeSeriesAppendRequest readUnchecked(InputStream in) throws IOException {
        // Fields are read in the order write emits them, and changing one side without the other
        // misreads every later field.
        final String topicPath = EncodedDataCodec.readString(in);
        final DataType<?> dataType = MessagingSendRequestSerialiser.readDataType(in);
        return new TimeSeriesAppendRequest(topicPath, dataType, IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
    }
}
