package com.dortaria.diffusion.cbor.index;

import java.math.BigDecimal;

import net.jcip.annotations.Immutable;

/**
 * A CBOR floating point number.
 */
@Immutable
public final class CborDouble implements CborScalar {

    private final double theValue;

    /**
     * Constructor.
     *
     * @param value the value
     */
    public CborDouble(double value) {
        theValue = value;
    }

    @Override
    public CborType type() {
        return CborType.DOUBLE;
    }

    @Override
    public long asLong() {
        return (long) theValue;
    }

    @Override
    public double asDouble() {
        return theValue;
    }

    /**
     * @return the value as a decimal
     * @throws NumberFormatException if the value is infinite or not a number
     */
    @Override
    public BigDecimal asDecimal() {
        return BigDecimal.valueOf(theValue);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CborDouble &&
            Double.doubleToLongBits(((CborDouble) obj).theValue) == Double.doubleToLongBits(theValue);
    }

    @Override
    public int hashCode() {
        return Double.hashCode(theValue);
    }

    @Override
    public String toString() {
        return Double.toString(theValue);
    }
}
