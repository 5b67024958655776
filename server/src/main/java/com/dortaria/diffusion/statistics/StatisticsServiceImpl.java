package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.statistics.collectors.ServerStatisticsCollector;
import com.dortaria.repackaged.picocontainer.Startable;

import net.jcip.annotations.ThreadSafe;

/**
 * Registers the server-wide statistics and the client connection statistics
 * MBean while the server runs.
 */
@ThreadSafe
public final class StatisticsServiceImpl implements Startable {

    private static final String CLIENT_STATISTICS_JMX_TYPE = "ClientStatistics";

    private final ServerStatisticsCollector collector;
    private final DiffusionMetricRegistry registry;
    private final ManagementService managementService;
    private final ClientConnectionStatisticsMXBean clientStatistics;

    /**
     * Constructor.
     *
     * @param collector the server statistics collector
     * @param registry the metric registry
     * @param managementService the management service
     * @param clientStatistics the client connection statistics
     */
    public StatisticsServiceImpl(
        ServerStatisticsCollector collector,
        DiffusionMetricRegistry registry,
        ManagementService managementService,
        ClientConnectionStatisticsMXBean clientStatistics) {
        this.collector = collector;
        this.registry = registry;
        this.managementService = managementService;
        this.clientStatistics = clientStatistics;
    }

    @Override
    public void start() {
        collector.start(registry, managementService);
        managementService.register(
            clientStatistics,
            ClientConnectionStatisticsMXBean.class,
            CLIENT_STATISTICS_JMX_TYPE);
    }

    @Override
    public void stop() {
        managementService.unregister(CLIENT_STATISTICS_JMX_TYPE);
        collector.stop(registry, managementService);
    }
}
