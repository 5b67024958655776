/*
 * Converts a SerialisedObjects collection to and from a stream. Each element is handed to an inner
 * SerialisedObjectSerialiser, and EncodedDataCodec frames the collection around those elements.
 * Writing and reading must use the same inner serialiser so the element encoding matches on both
 * sides.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser wrapper for {@link SerialisedObjects}.
 */
public final class SerialisedObjectsSerialiser extends AbstractSerialiser<SerialisedObjects> {

    /**
     * Inner serialiser, for individual objects in the collection
     */
    private final SerialisedObjectSerialiser serialiser;

    /**
     * Constructor.
     * @param serialiser inner serialiser
     */
    public SerialisedObjectsSerialiser(SerialisedObjectSerialiser serialiser) {
        this.serialiser = serialiser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(OutputStream out, SerialisedObjects value) throws IOException {
        // Only the contents returned by getAll are written, each through the inner serialiser.
        // Nothing else held by SerialisedObjects is carried in the stream.
        EncodedDataCodec.writeCollection(out, serialiser, value.getAll());
    }

    @Override
    protected SerialisedObjects readUnchecked(InputStream in) throws IOException {
        // Rebuilds the wrapper from the list that readList decodes with the same inner serialiser
        // used by write.
        return new SerialisedObjects(EncodedDataCodec.readList(in, serialiser));
    }

}
