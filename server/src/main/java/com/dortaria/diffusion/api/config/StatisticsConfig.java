package com.dortaria.diffusion.api.config;

/**
 * Settings of the statistics the server collects.
 */
public interface StatisticsConfig extends Config {

    /**
     * Returns the client statistics.
     *
     * @return the client statistics
     */
    ClientStatisticsConfig getClientStatistics();
}
