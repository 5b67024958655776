package com.dortaria.diffusion.utils.math;

/**
 * Integer arithmetic helpers.
 */
public final class DiffusionMath {

    private DiffusionMath() {
    }

    /**
     * @param value a positive value, at most 2<sup>30</sup>
     * @return the smallest power of two that is greater than or equal to {@code value}; 1 for
     *         values below 1
     */
    public static int findNextPowerOfTwo(int value) {
        return value <= 1 ? 1 : Integer.highestOneBit(value - 1) << 1;
    }

    /**
     * @param value a positive value, at most 2<sup>62</sup>
     * @return the smallest power of two that is greater than or equal to {@code value}; 1 for
     *         values below 1
     */
    public static long findNextPowerOfTwo(long value) {
        return value <= 1 ? 1 : Long.highestOneBit(value - 1) << 1;
    }

    /**
     * @param value a value
     * @return the position of the highest set bit, counting the lowest bit as 1; 0 if no bit is
     *         set
     */
    public static int highestBit(long value) {
        return Long.SIZE - Long.numberOfLeadingZeros(value);
    }
}
