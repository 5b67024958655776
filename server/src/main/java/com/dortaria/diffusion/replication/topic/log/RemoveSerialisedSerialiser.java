/*
 * Encodes a RemoveSerialised as its generation and update, followed by its SerialisedKey, which
 * the SerialisedKeySerialiser given to the constructor writes. Decoding reads the same three parts
 * back in the same order.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.command.commands.routing.SerialisedKeySerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link RemoveSerialised}.
 */
@Immutable
public final class RemoveSerialisedSerialiser extends AbstractSerialiser<RemoveSerialised> {

    private final SerialisedKeySerialiser serialisedKeySerialiser;

    /**
     * Constructor.
     *
     * @param serialisedKeySerialiser the serialiser of the key
     */
    public RemoveSerialisedSerialiser(SerialisedKeySerialiser serialisedKeySerialiser) {
        this.serialisedKeySerialiser = serialisedKeySerialiser;
    }

    @Override
    public void write(OutputStream out, RemoveSerialised value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getGeneration());
        EncodedDataCodec.writeInt32(out, value.getUpdate());
        serialisedKeySerialiser.write(out, value.getKey());
    }

    @Override
    protected RemoveSerialised readUnchecked(InputStream in) throws IOException {
        // Left-to-right argument evaluation makes the two readInt32 calls yield the generation and
        // then the update, and the key serialiser reads its bytes only after both, as write laid
        // them out.
        return new RemoveSerialised(EncodedDataCodec.readInt32(in), EncodedDataCodec.readInt32(in), serialisedKeySerialiser.read(in));
    }
}
