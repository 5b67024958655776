/*
 * Writes a Boolean through EncodedDataCodec as one byte and reads it back the same way. Write and
 * readUnchecked are the two halves of this encoding, with AbstractSerialiser supplying the rest.
 */
package com.dortaria.diffusion.io.serialisation.common;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for a {@link Boolean}, as one byte.
 */
@Immutable
public final class BooleanSerialiser extends AbstractSerialiser<Boolean> {

    @Override
    public void write(OutputStream out, Boolean value) throws IOException {
        EncodedDataCodec.writeBoolean(out, value);
    }

    @Override
    protected Boolean readUnchecked(InputStream in) throws IOException {
        return EncodedDataCodec.readBoolean(in);
    }
}
