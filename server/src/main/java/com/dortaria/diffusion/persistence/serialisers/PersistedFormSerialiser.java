package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Base of the wire serialisers of values that are also persisted: a value travels in the
 * serialised form that its {@link PersistenceSerialiser} gives it.
 *
 * @param <T> the value type
 */
@Immutable
public abstract class PersistedFormSerialiser<T> extends AbstractSerialiser<T> {

    private final PersistenceSerialiser<T> persistenceSerialiser;
    private final SerialisedObjectSerialiser serialisedObjectSerialiser;

    /**
     * Constructor.
     *
     * @param persistenceSerialiser gives the serialised form of a value
     * @param serialisedObjectSerialiser writes and reads the serialised form
     */
    protected PersistedFormSerialiser(
        PersistenceSerialiser<T> persistenceSerialiser,
        SerialisedObjectSerialiser serialisedObjectSerialiser) {
        this.persistenceSerialiser = persistenceSerialiser;
        this.serialisedObjectSerialiser = serialisedObjectSerialiser;
    }

    @Override
    public final void write(OutputStream out, T value) throws IOException {
        serialisedObjectSerialiser.write(out, persistenceSerialiser.serialise(value));
    }

    @Override
    protected final T readUnchecked(InputStream in) throws IOException {
        try {
            return persistenceSerialiser.deserialise(serialisedObjectSerialiser.read(in));
        }
        catch (SerialisedObjectException e) {
            throw new IOException(e);
        }
    }
}
