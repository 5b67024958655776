package com.dortaria.diffusion.io.serialisation;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes values of a type to a stream.
 *
 * @param <T> the value type
 */
@FunctionalInterface
public interface WriteSerialiser<T> {

    /**
     * Writes a value.
     *
     * @param out the stream
     * @param value the value
     * @throws IOException if the stream fails
     */
    void write(OutputStream out, T value) throws IOException;
}
