/*
 * Converts a serialised object to bytes and back: the key through an injected
 * SerialisedKeySerialiser, then the creator string, then the serialised form as a length-prefixed
 * byte array. The getter exposes the same key serialiser, so other code can encode keys the same
 * way.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link SerialisedObject}: the key, the creator, then the serialised form.
 */
@Immutable
@CommandSerialiser(spec = "serialised-object", valueType = SerialisedObject.class)
public final class SerialisedObjectSerialiser extends AbstractSerialiser<SerialisedObject> {

    /**
     * Shared by write and readUnchecked, so a key is encoded and decoded the same way in both
     * directions.
     */
    private final SerialisedKeySerialiser keySerialiser;

    /**
     * Constructor.
     *
     * @param keySerialiser the serialiser of the key
     */
    public SerialisedObjectSerialiser(SerialisedKeySerialiser keySerialiser) {
        this.keySerialiser = keySerialiser;
    }

    /**
     * @return the serialiser of the key
     */
    public SerialisedKeySerialiser getKeySerialiser() {
        return keySerialiser;
    }

    @Override
    public void write(OutputStream out, SerialisedObject value) throws IOException {
        keySerialiser.write(out, value.getKey());
        // The creator is written as a string even when empty, so the byte array that follows stays
        // in place.
        EncodedDataCodec.writeString(out, value.getCreator());
        EncodedDataCodec.writeByteArray(out, value.getSerialisedForm().toByteArray());
    }

    @Override
    protected SerialisedObject readUnchecked(InputStream in) throws IOException {
        // The public read of the key serialiser is used, so the key must be fully consumed before
        // the creator string.
        final SerialisedKey key = keySerialiser.read(in);
        final String creator = EncodedDataCodec.readString(in);
        // The bytes read are wrapped back into IBytes, the form the object holds.
        return new SerialisedObject(key, creator, IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
    }
}
