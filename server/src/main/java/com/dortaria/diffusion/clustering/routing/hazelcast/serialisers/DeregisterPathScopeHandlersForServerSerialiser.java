/*
 * Encodes a DeregisterPathScopeHandlersForServer as one string, the server UUID, and rebuilds the
 * object from that string when reading.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast.serialisers;

import com.dortaria.diffusion.clustering.routing.hazelcast.DeregisterPathScopeHandlersForServer;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link DeregisterPathScopeHandlersForServer}.
 */
@Immutable
public final class DeregisterPathScopeHandlersForServerSerialiser extends AbstractSerialiser<DeregisterPathScopeHandlersForServer> {

    @Override
    public void write(OutputStream out, DeregisterPathScopeHandlersForServer value) throws IOException {
        // Only the UUID is written. A field added to the type would need writing here and reading
        // in readUnchecked, in the same order.
        EncodedDataCodec.writeString(out, value.getServerUuid());
    }

    @Override
    protected DeregisterPathScopeHandlersForServer readUnchecked(InputStream in) throws IOException {
        return new DeregisterPathScopeHandlersForServer(EncodedDataCodec.readString(in));
    }
}
