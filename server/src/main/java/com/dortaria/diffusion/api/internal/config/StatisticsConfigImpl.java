package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ClientStatisticsConfig;
import com.dortaria.diffusion.api.config.StatisticsConfig;

/**
 * Implementation of {@link StatisticsConfig}. Locking it leaves the client statistics unlocked: the
 * ClientStatistics MBean changes their output and reset frequencies on the running server.
 */
public final class StatisticsConfigImpl extends ConfigImpl implements StatisticsConfig {

    private final ClientStatisticsConfig clientStatistics = new ClientStatisticsConfigImpl();

    @Override
    public ClientStatisticsConfig getClientStatistics() {
        return clientStatistics;
    }
}
