package com.dortaria.diffusion.metrics;

import com.dortaria.diffusion.management.Description;

/**
 * Management interface to the network metrics of the server.
 */
@Description("Management interface to the network metrics of the server")
public interface NetworkMetricsMXBean {

    /**
     * @return the inbound bytes
     */
    @Description("The inbound bytes")
    long getInboundBytes();

    /**
     * @return the outbound bytes
     */
    @Description("The outbound bytes")
    long getOutboundBytes();
}
