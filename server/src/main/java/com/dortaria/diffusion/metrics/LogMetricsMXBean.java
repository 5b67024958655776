package com.dortaria.diffusion.metrics;

import com.dortaria.diffusion.management.Description;

/**
 * Management interface to the count of log entries for one code and level.
 */
@Description("Management interface to the count of log entries for one code and level")
@FunctionalInterface
public interface LogMetricsMXBean {

    /**
     * @return the number of entries logged
     */
    @Description("The number of entries logged")
    long getCount();
}
