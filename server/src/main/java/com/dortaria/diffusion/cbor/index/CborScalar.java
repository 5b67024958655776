package com.dortaria.diffusion.cbor.index;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A CBOR scalar value. Conversions that do not suit the scalar's type throw
 * {@link IllegalStateException}; {@link #toString()} gives the value as text.
 */
public interface CborScalar {

    /**
     * @return the type of the value
     */
    CborType type();

    /**
     * @return true if the value is a number
     */
    default boolean isNumber() {
        return type() == CborType.LONG || type() == CborType.DOUBLE;
    }

    /**
     * @return the value as a long
     */
    default long asLong() {
        throw new IllegalStateException(type() + " scalar is not a number");
    }

    /**
     * @return the value as a double
     */
    default double asDouble() {
        return asDecimal().doubleValue();
    }

    /**
     * @return the value as a decimal
     */
    default BigDecimal asDecimal() {
        throw new IllegalStateException(type() + " scalar is not a number");
    }

    /**
     * @return the value as a boolean
     */
    default boolean asBoolean() {
        throw new IllegalStateException(type() + " scalar is not a boolean");
    }

    /**
     * @param utf8 UTF-8 text
     * @return true if this is a string scalar with the same text
     */
    default boolean stringEquals(byte[] utf8) {
        return type() == CborType.STRING && Arrays.equals(toString().getBytes(StandardCharsets.UTF_8), utf8);
    }
}
