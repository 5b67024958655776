package com.dortaria.diffusion.multiplexer.impl;

/**
 * Told of multiplexer cycles that take too long.
 */
@FunctionalInterface
public interface MultiplexerReporter {

    /**
     * @param cycle the number of the cycle
     * @param durationMillis how long it took
     * @param events the number of events it processed
     * @param clients the number of clients it processed
     */
    void slowCycle(long cycle, long durationMillis, int events, int clients);
}
