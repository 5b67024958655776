/*
 * Encodes a session ID as two int64 values, the server instance followed by the value, and reads
 * them back in the same order.
 */
package com.dortaria.diffusion.session.impl;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link InternalSessionId}: the server instance, then the value, each an encoded
 * int64.
 */
@Immutable
public final class SessionIdSerialiser extends AbstractSerialiser<InternalSessionId> {

    @Override
    public void write(OutputStream out, InternalSessionId value) throws IOException {
        // The server instance goes first, because readUnchecked takes the first int64 as the
        // server instance.
        EncodedDataCodec.writeInt64(out, value.getServerInstance());
        EncodedDataCodec.writeInt64(out, value.getValue());
    }

    @Override
    public InternalSessionId readUnchecked(InputStream in) throws IOException {
        // The first int64 is the server instance. Swapping the reads would build an ID that is not
        // equal to the one written.
        final long serverInstance = EncodedDataCodec.readInt64(in);
        return new SessionIdImpl(serverInstance, EncodedDataCodec.readInt64(in));
    }
}
