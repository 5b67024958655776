package com.dortaria.diffusion.metrics;

import com.dortaria.diffusion.management.Description;

/**
 * Management interface to the metrics of a remote server.
 */
@Description("Management interface to the metrics of a remote server")
public interface RemoteServerMetricsMXBean {

    /**
     * @return the bytes
     */
    @Description("The bytes")
    long getBytes();
}
