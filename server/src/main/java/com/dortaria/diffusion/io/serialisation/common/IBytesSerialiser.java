/*
 * Writes an IBytes value through EncodedDataCodec as a length-prefixed byte array. readUnchecked
 * reads such an array back and wraps it with IBytes.toIBytes, so a value written by write reads
 * back with the same bytes.
 */
package com.dortaria.diffusion.io.serialisation.common;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link IBytes}, as a length-prefixed byte array.
 */
@Immutable
public final class IBytesSerialiser extends AbstractSerialiser<IBytes> {

    @Override
    public void write(OutputStream out, IBytes value) throws IOException {
        EncodedDataCodec.writeByteArray(out, value.toByteArray());
    }

    @Override
    protected IBytes readUnchecked(InputStream in) throws IOException {
        return IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
    }
}
