/*
 * Writes and reads a String through the string encoding of EncodedDataCodec; reads go through
 * AbstractSerialiser.read, which reports any runtime exception from readString, for example on
 * malformed data, as an IOException.
 */
package com.dortaria.diffusion.io.serialisation.common;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for a {@link String}, as length-prefixed UTF-8.
 */
@Immutable
public final class StringSerialiser extends AbstractSerialiser<String> {

    @Override
    public void write(OutputStream out, String value) throws IOException {
        EncodedDataCodec.writeString(out, value);
    }

    @Override
    protected String readUnchecked(InputStream in) throws IOException {
        return EncodedDataCodec.readString(in);
    }
}
