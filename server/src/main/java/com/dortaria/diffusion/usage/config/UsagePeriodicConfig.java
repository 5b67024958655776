package com.dortaria.diffusion.usage.config;

import java.util.concurrent.TimeUnit;

/**
 * The period of the usage snapshots.
 */
public interface UsagePeriodicConfig {

    /**
     * @return the interval between periodic snapshots, in {@link #getPeriodicUnit()}
     */
    long getPeriodicInterval();

    /**
     * @return the unit of the interval
     */
    TimeUnit getPeriodicUnit();
}
