/*
 * Holds one flag, off by default, that says whether session replication is enabled; it can only be
 * changed while the config is unlocked.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.SessionReplicationConfig;

/**
 * Implementation of {@link SessionReplicationConfig}.
 */
public final class SessionReplicationConfigImpl extends ConfigImpl implements SessionReplicationConfig {

    private boolean enabled = false;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) throws ConfigException {
        failIfLocked();
        this.enabled = enabled;
    }
}
