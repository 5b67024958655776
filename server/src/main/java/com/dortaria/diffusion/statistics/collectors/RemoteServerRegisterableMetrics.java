package com.dortaria.diffusion.statistics.collectors;

import com.dortaria.diffusion.statistics.RemoteServerMetrics;

/**
 * Metrics of a remote server that are registered while the remote server
 * exists.
 */
public interface RemoteServerRegisterableMetrics extends RemoteServerMetrics {

    /**
     * Register the metrics and their MBean.
     */
    void register();

    /**
     * Unregister the metrics and their MBean.
     */
    void unregister();
}
