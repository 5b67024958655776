/*
 * Encodes an AddSerialised update as the generation and update the partition log must have, each a
 * 32-bit int, followed by the serialised object, and decodes the three fields in the same order
 * into a new AddSerialised.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link AddSerialised}.
 */
@Immutable
public final class AddSerialisedSerialiser extends AbstractSerialiser<AddSerialised> {

    private final SerialisedObjectSerialiser serialisedObjectSerialiser;

    /**
     * Constructor.
     *
     * @param serialisedObjectSerialiser the serialiser of the object
     */
    public AddSerialisedSerialiser(SerialisedObjectSerialiser serialisedObjectSerialiser) {
        this.serialisedObjectSerialiser = serialisedObjectSerialiser;
    }

    @Override
    public void write(OutputStream out, AddSerialised value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getGeneration());
        EncodedDataCodec.writeInt32(out, value.getUpdate());
        serialisedObjectSerialiser.write(out, value.getObject());
    }

    @Override
    protected AddSerialised readUnchecked(InputStream in) throws IOException {
        // Arguments are evaluated left to right, so generation is read before update; since both
        // are plain ints, reordering either these reads or the writes would silently swap them.
        return new AddSerialised(EncodedDataCodec.readInt32(in), EncodedDataCodec.readInt32(in), serialisedObjectSerialiser.read(in));
    }
}
