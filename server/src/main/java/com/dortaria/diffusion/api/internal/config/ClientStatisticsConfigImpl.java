/*
 * Keeps two client statistics periods. Each setter runs the inherited lock check, then passes the
 * value through checkRange before it replaces the old one.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ClientStatisticsConfig;
import com.dortaria.diffusion.api.config.ConfigException;

/**
 * Implementation of {@link ClientStatisticsConfig}.
 */
public final class ClientStatisticsConfigImpl extends ConfigImpl implements ClientStatisticsConfig {

    private long outputFrequency = 3600000L;

    /**
     * The default is 24 times the default output frequency.
     */
    private long resetFrequency = 86400000L;

    @Override
    public long getOutputFrequency() {
        return outputFrequency;
    }

    @Override
    public void setOutputFrequency(long outputFrequency) throws ConfigException {
        failIfLocked();
        // With Long.MAX_VALUE as the upper bound, only values below 1 can fall outside the range;
        // the same holds for the reset frequency.
        this.outputFrequency = checkRange("Client statistics output frequency", outputFrequency, 1, Long.MAX_VALUE);
    }

    @Override
    public long getResetFrequency() {
        return resetFrequency;
    }

    @Override
    public void setResetFrequency(long resetFrequency) throws ConfigException {
        failIfLocked();
        this.resetFrequency = checkRange("Client statistics reset frequency", resetFrequency, 1, Long.MAX_VALUE);
    }
}
