/*
 * Holds a CBOR integer as a long and converts it to double or BigDecimal on request. It overrides
 * the numeric conversions that the CborScalar defaults would reject with IllegalStateException.
 */
package com.dortaria.diffusion.cbor.index;

import java.math.BigDecimal;

import net.jcip.annotations.Immutable;

/**
 * A CBOR integer.
 */
@Immutable
public final class CborLong implements CborScalar {

    private final long theValue;

    /**
     * Constructor.
     *
     * @param value the value
     */
    public CborLong(long value) {
        theValue = value;
    }

    @Override
    public CborType type() {
        return CborType.LONG;
    }

    @Override
    public long asLong() {
        return theValue;
    }

    @Override
    public double asDouble() {
        // Widening to double rounds integers beyond 2^53, so 9007199254740993 becomes
        // 9007199254740992.0.
        return theValue;
    }

    @Override
    public BigDecimal asDecimal() {
        return BigDecimal.valueOf(theValue);
    }

    @Override
    public boolean equals(Object obj) {
        // A CborLong never equals a CborDouble, so 1 and 1.0 are different keys.
        return obj instanceof CborLong && ((CborLong) obj).theValue == theValue;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(theValue);
    }

    @Override
    public String toString() {
        return Long.toString(theValue);
    }
}
