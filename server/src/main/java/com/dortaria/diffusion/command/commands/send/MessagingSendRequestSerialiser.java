package com.dortaria.diffusion.command.commands.send;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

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
        writeDataType(out, value.getDataType());
        EncodedDataCodec.writeByteArray(out, value.getRequest().toByteArray());
    }

    @Override
    protected MessagingSendRequest readUnchecked(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        final DataType<?> dataType = readDataType(in);
        final IBytes request = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        return new MessagingSendRequest(path, dataType, request);
    }

    /**
     * The data types a message may have, by name.
     */
    private static final Map<String, DataType<?>> DATA_TYPES = new HashMap<>();

    static {
        final DataTypes dataTypes = new DataTypesImpl();
        for (DataType<?> dataType : new DataType<?>[] {
            dataTypes.json(), dataTypes.binary(), dataTypes.string(), dataTypes.int64(), dataTypes.doubleFloat() }) {
            DATA_TYPES.put(dataType.getTypeName(), dataType);
        }
    }

    /**
     * Writes a message's data type, by name.
     *
     * @param out the stream
     * @param dataType the data type
     * @throws IOException if the stream fails
     */
    public static void writeDataType(OutputStream out, DataType<?> dataType) throws IOException {
        EncodedDataCodec.writeString(out, dataType.getTypeName());
    }

    /**
     * Reads a message's data type.
     *
     * @param in the stream
     * @return the data type
     * @throws IOException if the stream fails or names no data type
     */
    public static DataType<?> readDataType(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final DataType<?> dataType = DATA_TYPES.get(name);
        if (dataType == null) {
            throw new IOException("Unknown data type " + name);
        }
        return dataType;
    }
}
