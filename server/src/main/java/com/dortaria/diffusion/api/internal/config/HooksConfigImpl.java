/*
 * Holds the names of a startup hook and a shutdown hook. Both are null until set, and each setter
 * calls failIfLocked before passing its value through checkAndTrim.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.HooksConfig;

/**
 * Implementation of {@link HooksConfig}.
 */
public final class HooksConfigImpl extends ConfigImpl implements HooksConfig {

    /**
     * Null until setStartupHook is called; nothing in this class gives it a default.
     */
    private String startupHook;

    private String shutdownHook;

    @Override
    public String getStartupHook() {
        return startupHook;
    }

    @Override
    public void setStartupHook(String startupHook) throws ConfigException {
        failIfLocked();
        this.startupHook = checkAndTrim("Startup hook", startupHook);
    }

    @Override
    public String getShutdownHook() {
        return shutdownHook;
    }

    @Override
    public void setShutdownHook(String shutdownHook) throws ConfigException {
        failIfLocked();
        this.shutdownHook = checkAndTrim("Shutdown hook", shutdownHook);
    }
}
