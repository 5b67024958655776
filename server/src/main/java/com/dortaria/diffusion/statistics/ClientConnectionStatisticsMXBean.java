package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.management.Description;

import java.util.Map;

/**
 * Management interface to the session counts of the server.
 */
@Description("Client connection statistics")
public interface ClientConnectionStatisticsMXBean {

    /**
     * @return the number of sessions open now
     */
    @Description("Number of sessions open now")
    int getConcurrentClientCount();

    /**
     * @return the largest number of sessions open at once since the last reset
     */
    @Description("Largest number of sessions open at once since the last reset")
    int getMaximumConcurrentClientCount();

    /**
     * @return the number of sessions opened today
     */
    @Description("Number of sessions opened today")
    int getMaximumDailyClientCount();

    /**
     * @return the number of open sessions by connection type
     */
    @Description("Number of open sessions by connection type")
    Map<String, Long> getConnectionCounts();

    /**
     * @return the period of the logging of the statistics, in milliseconds
     */
    @Description("Period of the logging of the statistics, in milliseconds")
    long getClientOutputFrequency();

    /**
     * @param period the period of the logging of the statistics, in
     *        milliseconds; 0 stops it
     */
    void setClientOutputFrequency(long period);

    /**
     * @return the period of the reset of the peak count, in milliseconds
     */
    @Description("Period of the reset of the peak count, in milliseconds")
    long getClientResetFrequency();

    /**
     * @param period the period of the reset of the peak count, in
     *        milliseconds; 0 stops it
     */
    void setClientResetFrequency(long period);
}
