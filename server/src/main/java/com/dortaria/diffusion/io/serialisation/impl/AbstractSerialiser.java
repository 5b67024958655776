package com.dortaria.diffusion.io.serialisation.impl;

import com.dortaria.diffusion.io.serialisation.Serialiser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base for serialisers. A read that fails with a runtime exception, for example on bad data, is
 * reported as an {@link IOException}.
 *
 * @param <T> the value type
 */
public abstract class AbstractSerialiser<T> implements Serialiser<T> {

    @Override
    public final T read(InputStream in) throws IOException {
        try {
            return readUnchecked(in);
        }
        catch (RuntimeException e) {
            throw new IOException("Failed to read value with " + getClass().getSimpleName(), e);
        }
    }

    /**
     * Reads a value; runtime exceptions need not be caught.
     *
     * @param in the stream
     * @return the value
     * @throws IOException if the stream fails
     */
    protected abstract T readUnchecked(InputStream in) throws IOException;

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
