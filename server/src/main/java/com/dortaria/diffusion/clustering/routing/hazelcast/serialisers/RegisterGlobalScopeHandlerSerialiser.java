/*
 * Encodes a RegisterGlobalScopeHandler as its server UUID, written as one string, and decodes it
 * by reading that string back into a new instance.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast.serialisers;

import com.dortaria.diffusion.clustering.routing.hazelcast.RegisterGlobalScopeHandler;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link RegisterGlobalScopeHandler}.
 */
@Immutable
public final class RegisterGlobalScopeHandlerSerialiser extends AbstractSerialiser<RegisterGlobalScopeHandler> {

    @Override
    public void write(OutputStream out, RegisterGlobalScopeHandler value) throws IOException {
        // The encoding holds nothing else, so a new field must be added both here and in
        // readUnchecked.
        EncodedDataCodec.writeString(out, value.getServerUuid());
    }

    @Override
    protected RegisterGlobalScopeHandler readUnchecked(InputStream in) throws IOException {
        return new RegisterGlobalScopeHandler(EncodedDataCodec.readString(in));
    }
}
