/*
 * CBOR null as a singleton: INSTANCE is the only instance, and the numeric and boolean conversions
 * throw through the inherited defaults.
 */
package com.dortaria.diffusion.cbor.index;

import net.jcip.annotations.Immutable;

/**
 * CBOR null.
 */
@Immutable
public final class CborNull implements CborScalar {

    /** The instance. */
    public static final CborNull INSTANCE = new CborNull();

    private CborNull() {
    }

    @Override
    public CborType type() {
        return CborType.NULL;
    }

    @Override
    public String toString() {
        return "null";
    }
}
