/*
 * Constant integer operand that is also its own calculation value. getValue ignores the cursor and
 * returns this, and isDecimal is false, so an expression built only from LongValues and with no
 * division stays on CalculationImpl's long path.
 */
package com.dortaria.diffusion.topics.views.process.operations.calc;

import com.dortaria.diffusion.cbor.index.CborIndex;

import java.math.BigDecimal;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A value that is in 64-bit integer form.
 *
 */
@Immutable
public final class LongValue implements Operand, CalcValue {
    private final long theValue;

    /**
     * Constructor.
     *
     * @param value numeric value of the value.
     */
    public LongValue (long value) {
        theValue = value;
    }

    @Override
    public CalcValue getValue(CborIndex.Cursor cursor) {
        return this;
    }

    @Override
    public boolean isDecimal() {
        return false;
    }

    @Override
    public long asLong() {
        return theValue;
    }

    @Override
    public BigDecimal asDecimal() {
        // The result has scale 0, so 5 becomes the BigDecimal 5, which the decimal path can
        // combine with decimal operands.
        return new BigDecimal(theValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theValue);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LongValue)) {
            return false;
        }
        LongValue other = (LongValue) obj;
        // LongValue 5 and DecimalValue 5 are never equal, because each equals method accepts only
        // its own class.
        return theValue == other.theValue;
    }

    @Override
    public String toString() {
        return Long.toString(theValue);
    }
}
