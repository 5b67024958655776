/*
 * Encodes a DeregisterGlobalScopeHandler as a single string, the server UUID, and decodes it by
 * reading that one string back into a new instance.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast.serialisers;

import com.dortaria.diffusion.clustering.routing.hazelcast.DeregisterGlobalScopeHandler;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link DeregisterGlobalScopeHandler}.
 */
@Immutable
public final class DeregisterGlobalScopeHandlerSerialiser extends AbstractSerialiser<DeregisterGlobalScopeHandler> {

    @Override
    public void write(OutputStream out, DeregisterGlobalScopeHandler value) throws IOException {
        // The whole encoding is this one string. Any field added to the type must be written here
        // and read back in readUnchecked at the same position.
        EncodedDataCodec.writeString(out, value.getServerUuid());
    }

    @Override
    protected DeregisterGlobalScopeHandler readUnchecked(InputStream in) throws IOException {
        return new DeregisterGlobalScopeHandler(EncodedDataCodec.readString(in));
    }
}
