package com.dortaria.diffusion.multiplexer.impl;

/**
 * Told when a multiplexer cycle takes longer than its latency threshold.
 */
@FunctionalInterface
public interface MultiplexerReporter {

    /**
     * A cycle was slow.
     *
     * @param cycle the number of the cycle
     * @param durationMillis how long it took
     * @param thresholdMillis the latency threshold
     */
    void latencyExceeded(long cycle, long durationMillis, long thresholdMillis);
}
