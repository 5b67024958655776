/*
 * Constant decimal operand that also serves as its own calculation value. getValue ignores the
 * cursor and returns this, and isDecimal is always true, which makes CalculationImpl evaluate with
 * BigDecimal.
 */
package com.dortaria.diffusion.topics.views.process.operations.calc;

import com.dortaria.diffusion.cbor.index.CborIndex;

import java.math.BigDecimal;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A value that is in arbitrarily fixed precision bigdecimal form.
 *
 */
@Immutable
public class DecimalValue implements Operand, CalcValue {
    private final BigDecimal theValue;

    /**
     * Constructor.
     *
     * @param value numeric value of the value
     */
    public DecimalValue(BigDecimal value) {
        theValue = value;
    }

    @Override
    public CalcValue getValue(CborIndex.Cursor cursor) {
        return this;
    }

    @Override
    public boolean isDecimal() {
        return true;
    }

    @Override
    public long asLong() {
        // longValueExact throws ArithmeticException when the value has a nonzero fractional part
        // or lies outside the long range, so 2.5 throws while 2.00 gives 2. CalculationImpl takes
        // its long path only when no operand is decimal, so it does not call this on a
        // DecimalValue.
        return theValue.longValueExact();
    }

    @Override
    public BigDecimal asDecimal() {
        return theValue;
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
        if (!(obj instanceof DecimalValue)) {
            return false;
        }
        DecimalValue other = (DecimalValue) obj;
        // BigDecimal.equals also compares scale, so 2.0 and 2.00 are unequal, and hashCode follows
        // the same rule.
        return theValue.equals(other.theValue);
    }

    @Override
    public String toString() {
        return theValue.toString();
    }
}
