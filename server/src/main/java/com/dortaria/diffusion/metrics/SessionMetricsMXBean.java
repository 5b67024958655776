package com.dortaria.diffusion.metrics;

import com.dortaria.diffusion.management.Description;

/**
 * Management interface to the metrics of a session metric collector.
 */
@Description("Management interface to the metrics of a session metric collector")
public interface SessionMetricsMXBean {

    /**
     * @return the open sessions
     */
    @Description("The open sessions")
    long getOpenSessions();

    /**
     * @return the connected sessions
     */
    @Description("The connected sessions")
    long getConnectedSessions();

    /**
     * @return the peak sessions
     */
    @Description("The peak sessions")
    long getPeakSessions();

    /**
     * @return the total sessions
     */
    @Description("The total sessions")
    long getTotalSessions();

    /**
     * @return the inbound bytes
     */
    @Description("The inbound bytes")
    long getInboundBytes();

    /**
     * @return the inbound messages
     */
    @Description("The inbound messages")
    long getInboundMessages();

    /**
     * @return the outbound bytes
     */
    @Description("The outbound bytes")
    long getOutboundBytes();

    /**
     * @return the outbound messages
     */
    @Description("The outbound messages")
    long getOutboundMessages();
}
