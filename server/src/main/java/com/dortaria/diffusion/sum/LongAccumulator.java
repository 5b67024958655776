package com.dortaria.diffusion.sum;

import net.jcip.annotations.NotThreadSafe;

/**
 * A mutable running total, for use within lambdas.
 */
@NotThreadSafe
public final class LongAccumulator {

    private long theValue;

    /**
     * @param delta the amount to add
     */
    public void add(long delta) {
        theValue += delta;
    }

    /**
     * @return the total
     */
    public long getValue() {
        return theValue;
    }

    /**
     * @return the total as an int
     * @throws ArithmeticException if the total does not fit an int
     */
    public int getIntValue() {
        return Math.toIntExact(theValue);
    }
}
