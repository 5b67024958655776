/*
 * Encodes a RegisterPathScopeHandler as two strings, the path followed by the server UUID. It
 * decodes the object by reading the two strings back in the same order.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast.serialisers;

import com.dortaria.diffusion.clustering.routing.hazelcast.RegisterPathScopeHandler;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link RegisterPathScopeHandler}.
 */
@Immutable
public final class RegisterPathScopeHandlerSerialiser extends AbstractSerialiser<RegisterPathScopeHandler> {

    @Override
    public void write(OutputStream out, RegisterPathScopeHandler value) throws IOException {
        // The path must stay first, because readUnchecked takes the first string it reads as the
        // path.
        EncodedDataCodec.writeString(out, value.getPath());
        EncodedDataCodec.writeString(out, value.getServerUuid());
    }

    @Override
    protected RegisterPathScopeHandler readUnchecked(InputStream in) throws IOException {
        // Arguments are evaluated left to right, so the two reads fill the constructor's first and
        // second arguments in the order write used.
        return new RegisterPathScopeHandler(EncodedDataCodec.readString(in), EncodedDataCodec.readString(in));
    }
}
