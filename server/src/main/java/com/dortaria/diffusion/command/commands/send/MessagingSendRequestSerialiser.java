package com.dortaria.diffusion.command.commands.send;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link MessagingSendRequest}.
 */
@Immutable
@CommandSerialiser(spec = "messaging-send-request", valueType = MessagingSendRequest.class)
public final class MessagingSendRequestSerialiser extends AbstractSerialiser<MessagingSendRequest> {

    @Override
    public void write(OutputStream out, MessagingSendRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        MessagingSendRequestSerialiser.writeDataType(out, value.getDataType());
        EncodedDataCodec.writeByteArray(out, value.getRequest().toByteArray());
    }

    @Override
    protected MessagingSendRequest readUnchecked(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        final DataType<?> dataType = MessagingSendRequestSerialiser.readDataType(in);
        final IBytes request = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        return new MessagingSendRequest(path, dataType, request);
    }
}
