package com.dortaria.diffusion.io.bytebuffer.serialisation;

import java.nio.ByteBuffer;

/**
 * Reads values from a {@link ByteBuffer}. A read returns the value, or one of the
 * {@link DeserialisationResult} markers where there is no value.
 */
public interface ByteBufferDeserialiser {

    /**
     * Reads the next value.
     *
     * @param buffer the buffer, from its position
     * @return the value, or a {@link DeserialisationResult} marker
     * @throws DeserialisationException if the bytes are not a valid value
     */
    Object read(ByteBuffer buffer) throws DeserialisationException;

    /**
     * The outcome of a read.
     */
    enum DeserialisationResult {
        /** A value was read. */
        SUCCESS,
        /** The buffer ends before the value; the position is where the read began. */
        INSUFFICIENT_DATA,
        /** A value was read and is to be skipped. */
        DISCARDED,
        /** The value's type is not known. */
        UNRECOGNISED;

        /**
         * @param result what a read returned
         * @return the marker itself, or {@link #SUCCESS} for a value
         */
        public static DeserialisationResult decode(Object result) {
            return result instanceof DeserialisationResult ? (DeserialisationResult) result : SUCCESS;
        }

        /**
         * @param result what a read returned, for which {@link #decode} gave {@link #SUCCESS}
         * @return the value
         */
        public static Object deserialisedValue(Object result) {
            if (result instanceof DeserialisationResult) {
                throw new IllegalArgumentException("No value: " + result);
            }
            return result;
        }
    }
}
