package com.dortaria.diffusion.io.serialisation;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads values of a type from a stream.
 *
 * @param <T> the value type
 */
@FunctionalInterface
public interface ReadSerialiser<T> {

    /**
     * Reads a value.
     *
     * @param in the stream
     * @return the value
     * @throws IOException if the stream fails or holds no valid value
     */
    T read(InputStream in) throws IOException;
}
