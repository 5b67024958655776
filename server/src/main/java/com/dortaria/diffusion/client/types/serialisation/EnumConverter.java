package com.dortaria.diffusion.client.types.serialisation;

import java.util.EnumMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Converts the constants of an enum to and from byte codes.
 *
 * @param <E> the enum type
 */
@Immutable
public final class EnumConverter<E extends Enum<E>> {

    private final Class<E> theType;
    private final Object[] theValues;
    private final Map<E, Byte> theCodes;
    private final E theUnmapped;

    private EnumConverter(Builder<E> builder) {
        theType = builder.theType;
        theValues = builder.theValues.clone();
        theCodes = new EnumMap<>(builder.theCodes);
        theUnmapped = builder.theUnmapped;
    }

    /**
     * @param code a byte code
     * @return the constant for the code
     * @throws IllegalArgumentException if the code is not mapped and no default was given
     */
    @SuppressWarnings("unchecked")
    public E fromByte(byte code) {
        final E result = (E) theValues[code & 0xFF];
        if (result != null) {
            return result;
        }
        if (theUnmapped != null) {
            return theUnmapped;
        }
        throw new IllegalArgumentException("Unknown " + theType.getSimpleName() + " code " + code);
    }

    /**
     * @param code a byte code
     * @param defaultValue the result for a code that is not mapped
     * @return the constant for the code, or {@code defaultValue}
     */
    @SuppressWarnings("unchecked")
    public E fromByte(byte code, E defaultValue) {
        final E result = (E) theValues[code & 0xFF];
        return result != null ? result : defaultValue;
    }

    /**
     * @param value a constant
     * @return its byte code
     * @throws IllegalArgumentException if the constant has no code
     */
    public byte toByte(E value) {
        final Byte result = theCodes.get(value);
        if (result == null) {
            throw new IllegalArgumentException("No code for " + value);
        }
        return result;
    }

    /**
     * Builds an {@link EnumConverter}.
     *
     * @param <E> the enum type
     */
    public static final class Builder<E extends Enum<E>> {
        private final Class<E> theType;
        private final Object[] theValues = new Object[256];
        private final Map<E, Byte> theCodes;
        private E theUnmapped;

        /**
         * Constructor.
         *
         * @param type the enum class
         */
        public Builder(Class<E> type) {
            theType = type;
            theCodes = new EnumMap<>(type);
        }

        /**
         * Maps a code to a constant and the constant to the code.
         *
         * @param code the code, fitting in a byte
         * @param value the constant
         * @return this builder
         */
        public Builder<E> bimap(int code, E value) {
            map(code, value);
            if (theCodes.putIfAbsent(value, (byte) code) != null) {
                throw new IllegalArgumentException(value + " already has a code");
            }
            return this;
        }

        /**
         * Maps a code to a constant, one way only: further codes read as the constant.
         *
         * @param code the code, fitting in a byte
         * @param value the constant
         * @return this builder
         */
        public Builder<E> map(int code, E value) {
            if (code < Byte.MIN_VALUE || code > 0xFF) {
                throw new IllegalArgumentException("Code " + code + " does not fit in a byte");
            }
            if (theValues[code & 0xFF] != null) {
                throw new IllegalArgumentException("Code " + code + " already mapped");
            }
            theValues[code & 0xFF] = value;
            return this;
        }

        /**
         * Sets the constant that codes without a mapping read as.
         *
         * @param value the constant
         * @return this builder
         */
        public Builder<E> unmapped(E value) {
            theUnmapped = value;
            return this;
        }

        /**
         * @return the converter
         */
        public EnumConverter<E> build() {
            return new EnumConverter<>(this);
        }
    }
}
