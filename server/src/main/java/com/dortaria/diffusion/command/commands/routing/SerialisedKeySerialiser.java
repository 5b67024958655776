/*
 * Converts a serialised key to bytes and back as one byte for its type, then its name as a string.
 * SerialisedKeyTypeConverter maps the type to and from that byte.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link SerialisedKey}: the type's byte (see {@link SerialisedKeyTypeConverter}),
 * then the name.
 */
@Immutable
@CommandSerialiser(spec = "serialised-key", valueType = SerialisedKey.class)
public final class SerialisedKeySerialiser extends AbstractSerialiser<SerialisedKey> {

    @Override
    public void write(OutputStream out, SerialisedKey value) throws IOException {
        // The type takes one byte on the wire. It reads back correctly only while fromByte inverts
        // toByte for every type.
        EncodedDataCodec.writeByte(out, SerialisedKeyTypeConverter.toByte(value.getType()));
        EncodedDataCodec.writeString(out, value.getName());
    }

    @Override
    protected SerialisedKey readUnchecked(InputStream in) throws IOException {
        // The type is decoded first, before the name, as write placed it.
        final SerialisedKey.Type type = SerialisedKeyTypeConverter.fromByte(EncodedDataCodec.readByte(in));
        return new SerialisedKey(type, EncodedDataCodec.readString(in));
    }
}
