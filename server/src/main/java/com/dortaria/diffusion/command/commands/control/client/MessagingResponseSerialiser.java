/*
 * Encodes a message handler's response as its data type, written with
 * MessagingSendRequestSerialiser's data type encoding, followed by the response bytes as a byte
 * array. Reading takes the two fields back in that order. Sharing those data type methods gives
 * requests and responses one encoding of data types.
 */
package com.dortaria.diffusion.command.commands.control.client;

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
 * The wire encoding of {@link MessagingResponse}.
 */
@Immutable
@CommandSerialiser(spec = "messaging-response", valueType = MessagingResponse.class)
public final class MessagingResponseSerialiser extends AbstractSerialiser<MessagingResponse> {

    @Override
    public void write(OutputStream out, MessagingResponse value) throws IOException {
        MessagingSendRequestSerialiser.writeDataType(out, value.getDataType());
        // The response is copied to an array for the codec, and readUnchecked wraps it back into
        // IBytes.
        EncodedDataCodec.writeByteArray(out, value.getResponse().toByteArray());
    }

    @Override
    protected MessagingResponse readUnchecked(InputStream in) throws IOException {
        // The data type comes first, matching the order that write uses.
        final DataType<?> dataType = MessagingSendRequestSerialiser.readDataType(in);
        final IBytes response = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        return new MessagingResponse(dataType, response);
    }
}
