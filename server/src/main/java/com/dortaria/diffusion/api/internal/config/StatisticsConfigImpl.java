package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ClientStatisticsConfig;
import com.dortaria.diffusion.api.config.StatisticsConfig;

/**
 * Implementation of {@link StatisticsConfig}.
 */
public final class StatisticsConfigImpl extends ConfigImpl implements StatisticsConfig {

    private final ClientStatisticsConfig clientStatistics = new ClientStatisticsConfigImpl();

    @Override
    public ClientStatisticsConfig getClientStatistics() {
        return clientStatistics;
    }

    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        ((ClientStatisticsConfigImpl) clientStatistics).setLocked(locked);
    }
}
