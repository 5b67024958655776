/*
 * Holds a single on/off flag for persistence, off by default, which can change only after
 * failIfLocked.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.PersistenceConfig;

/**
 * Implementation of {@link PersistenceConfig}.
 */
public final class PersistenceConfigImpl extends ConfigImpl implements PersistenceConfig {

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
