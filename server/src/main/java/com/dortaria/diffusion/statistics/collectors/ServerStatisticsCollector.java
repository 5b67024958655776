package com.dortaria.diffusion.statistics.collectors;

import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;

/**
 * Collects the server-wide statistics: network, session and topic metrics.
 */
public interface ServerStatisticsCollector {

    /**
     * Register the metrics and their MBeans.
     *
     * @param registry the metric registry
     * @param managementService the management service
     */
    void start(DiffusionMetricRegistry registry, ManagementService managementService);

    /**
     * Unregister the metrics and their MBeans.
     *
     * @param registry the metric registry
     * @param managementService the management service
     */
    void stop(DiffusionMetricRegistry registry, ManagementService managementService);

    /**
     * Count bytes received from the network.
     *
     * @param bytesReceived the number of bytes
     */
    void updateNetworkInbound(int bytesReceived);

    /**
     * Count bytes sent to the network.
     *
     * @param bytesSent the number of bytes
     */
    void updateNetworkOutbound(int bytesSent);
}
