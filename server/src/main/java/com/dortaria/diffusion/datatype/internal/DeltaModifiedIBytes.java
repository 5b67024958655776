package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * Applies binary deltas to values.
 */
public final class DeltaModifiedIBytes {

    private DeltaModifiedIBytes() {
    }

    /**
     * @param value the old value
     * @param delta the delta
     * @return the value that the delta produces from {@code value}
     * @throws com.dortaria.diffusion.datatype.InvalidDataException if the delta does not fit
     */
    public static IBytes create(IBytes value, InternalBinaryDelta delta) {
        return delta.apply(value);
    }
}
