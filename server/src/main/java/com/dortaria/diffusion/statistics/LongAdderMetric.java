package com.dortaria.diffusion.statistics;

import java.util.concurrent.atomic.LongAdder;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link LongMetric} that counts, backed by a {@link LongAdder}.
 */
@ThreadSafe
public final class LongAdderMetric implements LongMetric {

    private final LongAdder adder = new LongAdder();

    /**
     * Add one.
     */
    public void increment() {
        adder.increment();
    }

    /**
     * Add an amount.
     *
     * @param amount the amount, which may be negative
     */
    public void add(long amount) {
        adder.add(amount);
    }

    @Override
    public long longValue() {
        return adder.sum();
    }

    @Override
    public String toString() {
        return adder.toString();
    }
}
