package com.dortaria.diffusion.replication.hazelcast.serialisers;

import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.StreamSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * Adapts a Diffusion {@link Serialiser} to a Hazelcast
 * {@link StreamSerializer}: the value is written as one byte array.
 *
 * @param <T> the type of the values
 */
@Immutable
public final class HazelcastSerialiserAdapter<T> implements StreamSerializer<T> {

    private final int typeId;
    private final Serialiser<T> serialiser;

    /**
     * Constructor.
     *
     * @param typeId the Hazelcast type identifier, greater than zero
     * @param serialiser the Diffusion serialiser
     */
    public HazelcastSerialiserAdapter(int typeId, Serialiser<T> serialiser) {
        this.typeId = typeId;
        this.serialiser = serialiser;
    }

    @Override
    public void write(ObjectDataOutput out, T value) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        serialiser.write(bytes, value);
        out.writeByteArray(bytes.toByteArray());
    }

    @Override
    public T read(ObjectDataInput in) throws IOException {
        return serialiser.read(new ByteArrayInputStream(in.readByteArray()));
    }

    @Override
    public int getTypeId() {
        return typeId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + typeId + ", " + serialiser + ']';
    }
}
