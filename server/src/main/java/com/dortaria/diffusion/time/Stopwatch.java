package com.dortaria.diffusion.time;

/**
 * Measures time elapsed since a start.
 */
public interface Stopwatch {

    /**
     * @return the wall-clock time of the start, in milliseconds since the epoch
     */
    long startTimeMillis();

    /**
     * @return the milliseconds elapsed since the start
     */
    long elapsed();
}
