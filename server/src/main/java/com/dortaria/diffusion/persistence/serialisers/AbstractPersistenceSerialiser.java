package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Base of the persistence serialisers that encode an object as bytes under a
 * key made of a type and the object's name.
 *
 * @param <T> the type of the objects
 */
abstract class AbstractPersistenceSerialiser<T> implements PersistenceSerialiser<T> {

    private final SerialisedKey.Type type;

    /**
     * Constructor.
     *
     * @param type the key type of the objects
     */
    AbstractPersistenceSerialiser(SerialisedKey.Type type) {
        this.type = type;
    }

    @Override
    public final SerialisedObject serialise(T object) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            write(out, object);
        }
        catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return new SerialisedObject(new SerialisedKey(type, nameOf(object)), creatorOf(object), IBytes.toIBytes(out.toByteArray()));
    }

    @Override
    public final T deserialise(SerialisedObject serialised) throws SerialisedObjectException {
        try (InputStream in = serialised.getSerialisedForm().asInputStream()) {
            return read(in, serialised);
        }
        catch (IOException | RuntimeException ex) {
            throw new SerialisedObjectException("Error restoring " + serialised, ex);
        }
    }

    /**
     * @param object an object
     * @return the name under which it is stored
     */
    abstract String nameOf(T object);

    /**
     * @param object an object
     * @return the encoded principal that created it, empty by default
     */
    String creatorOf(T object) {
        return "";
    }

    /**
     * @param out receives the encoding
     * @param object the object
     * @throws IOException if the output fails
     */
    abstract void write(OutputStream out, T object) throws IOException;

    /**
     * @param in the encoding
     * @param serialised the serialised form read
     * @return the object
     * @throws IOException if the encoding is invalid
     */
    abstract T read(InputStream in, SerialisedObject serialised) throws IOException;
}
