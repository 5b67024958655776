package com.dortaria.diffusion.statistics;

/**
 * A metric with a long value, read each time it is sampled.
 */
@FunctionalInterface
public interface LongMetric {

    /**
     * @return the current value
     */
    long longValue();
}
