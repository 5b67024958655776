/*
 * A CBOR boolean that exists only as the shared TRUE and FALSE constants, because the constructor
 * is private; equals is not overridden, so comparison by identity is enough.
 */
package com.dortaria.diffusion.cbor.index;

import net.jcip.annotations.Immutable;

/**
 * A CBOR boolean.
 */
@Immutable
public final class CborBoolean implements CborScalar {

    /** False. */
    public static final CborBoolean FALSE = new CborBoolean(false);
    /** True. */
    public static final CborBoolean TRUE = new CborBoolean(true);

    private final boolean theValue;

    private CborBoolean(boolean value) {
        theValue = value;
    }

    @Override
    public CborType type() {
        return CborType.BOOLEAN;
    }

    @Override
    public boolean asBoolean() {
        return theValue;
    }

    @Override
    public String toString() {
        return Boolean.toString(theValue);
    }
}
