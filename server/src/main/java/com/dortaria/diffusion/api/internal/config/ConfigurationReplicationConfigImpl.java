/*
 * Holds a single enabled flag, off by default, that can be changed until the configuration is
 * locked; reading it never checks the lock.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConfigurationReplicationConfig;

/**
 * Implementation of {@link ConfigurationReplicationConfig}.
 */
public final class ConfigurationReplicationConfigImpl extends ConfigImpl implements ConfigurationReplicationConfig {

    private boolean enabled = false;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) throws ConfigException {
        // The check runs before the write, so a locked instance keeps its old value.
        failIfLocked();
        this.enabled = enabled;
    }
}
