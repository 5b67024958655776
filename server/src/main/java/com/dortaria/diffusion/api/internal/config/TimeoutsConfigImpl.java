/*
 * Holds the connection and write timeouts, 2000 and 3000 by default. Each setter fails while the
 * config is locked, rejects values below 1, and stores the value that LimitTimeouts.limitTimeout
 * returns rather than the raw argument.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.TimeoutsConfig;
import com.dortaria.diffusion.configuration.LimitTimeouts;

/**
 * Implementation of {@link TimeoutsConfig}.
 */
public final class TimeoutsConfigImpl extends ConfigImpl implements TimeoutsConfig {

    private long connectionTimeout = 2000L;

    private long writeTimeout = 3000L;

    @Override
    public long getConnectionTimeout() {
        return connectionTimeout;
    }

    @Override
    public void setConnectionTimeout(long connectionTimeout) throws ConfigException {
        failIfLocked();
        // The range check runs first, so LimitTimeouts only ever receives a value of 1 or more.
        // Its result is what gets stored.
        this.connectionTimeout = LimitTimeouts.limitTimeout("connection timeout", checkRange("connection timeout", connectionTimeout, 1, Long.MAX_VALUE));
    }

    @Override
    public long getWriteTimeout() {
        return writeTimeout;
    }

    @Override
    public void setWriteTimeout(long writeTimeout) throws ConfigException {
        failIfLocked();
        this.writeTimeout = LimitTimeouts.limitTimeout("write timeout", checkRange("write timeout", writeTimeout, 1, Long.MAX_VALUE));
    }
}
