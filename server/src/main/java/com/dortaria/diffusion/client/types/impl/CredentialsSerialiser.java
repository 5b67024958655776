/*
 * Writes credentials as one byte holding the type's ordinal, then the credential bytes, and reads
 * them back in that order, failing the read when the type byte has no matching constant.
 */
package com.dortaria.diffusion.client.types.impl;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link Credentials}: the type as one byte (its ordinal), then the bytes.
 */
@Immutable
public final class CredentialsSerialiser extends AbstractSerialiser<Credentials> {

    /**
     * Cached once for every read; codes are the declaration order of Type, so reordering or
     * inserting constants changes what each stored byte means.
     */
    private static final Credentials.Type[] TYPES = Credentials.Type.values();

    @Override
    public void write(OutputStream out, Credentials value) throws IOException {
        EncodedDataCodec.writeByte(out, (byte) value.getType().ordinal());
        EncodedDataCodec.writeByteArray(out, value.toBytes());
    }

    @Override
    protected Credentials readUnchecked(InputStream in) throws IOException {
        final int type = EncodedDataCodec.readByte(in);
        // With the three constants, only 0 to 2 are accepted; 3 or a negative value fails the
        // read.
        if (type < 0 || type >= TYPES.length) {
            throw new IOException("Unknown credentials type " + type);
        }
        return new CredentialsImpl(TYPES[type], EncodedDataCodec.readByteArray(in));
    }
}
