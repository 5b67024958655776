package com.dortaria.diffusion.statistics;

/**
 * Schedules the periodic output and reset of session counts.
 */
public interface SessionCountsService {

    /**
     * Reschedule the periodic logging of the session counts.
     *
     * @param period the period in milliseconds; 0 or less stops the output
     * @param mbean the statistics to log
     */
    void rescheduleOutput(long period, ClientConnectionStatisticsMXBean mbean);

    /**
     * Reschedule the periodic reset of the peak session count.
     *
     * @param period the period in milliseconds; 0 or less stops the reset
     */
    void rescheduleReset(long period);
}
