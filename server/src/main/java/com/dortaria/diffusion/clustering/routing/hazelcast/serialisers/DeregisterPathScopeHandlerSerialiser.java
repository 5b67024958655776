/*
 * Encodes a DeregisterPathScopeHandler as two strings, the path and then the server UUID. It
 * decodes the object by reading the two strings back in the same order.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast.serialisers;

import com.dortaria.diffusion.clustering.routing.hazelcast.DeregisterPathScopeHandler;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link DeregisterPathScopeHandler}.
 */
@Immutable
public final class DeregisterPathScopeHandlerSerialiser extends AbstractSerialiser<DeregisterPathScopeHandler> {

    @Override
    public void write(OutputStream out, DeregisterPathScopeHandler value) throws IOException {
        // The path goes first. readUnchecked relies on this order to tell the two strings apart.
        EncodedDataCodec.writeString(out, value.getPath());
        EncodedDataCodec.writeString(out, value.getServerUuid());
    }

    @Override
    protected DeregisterPathScopeHandler readUnchecked(InputStream in) throws IOException {
        // Java evaluates arguments left to right, so the first string read becomes the first
        // constructor argument, matching the order used by write.
        return new DeregisterPathScopeHandler(EncodedDataCodec.readString(in), EncodedDataCodec.readString(in));
    }
}
