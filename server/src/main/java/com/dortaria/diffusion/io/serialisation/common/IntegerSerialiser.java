/*
 * Writes an Integer as an int32 through EncodedDataCodec, and readUnchecked reads one back, so the
 * two methods must keep the same codec calls to stay compatible.
 */
package com.dortaria.diffusion.io.serialisation.common;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for an {@link Integer}, as an encoded int32.
 */
@Immutable
public final class IntegerSerialiser extends AbstractSerialiser<Integer> {

    @Override
    public void write(OutputStream out, Integer value) throws IOException {
        EncodedDataCodec.writeInt32(out, value);
    }

    @Override
    protected Integer readUnchecked(InputStream in) throws IOException {
        return EncodedDataCodec.readInt32(in);
    }
}
