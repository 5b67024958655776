/*
 * Holds a flag and a database file name for Geo IP lookup. Both setters call failIfLocked first.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.GeoIpConfig;

/**
 * Implementation of {@link GeoIpConfig}.
 */
public final class GeoIpConfigImpl extends ConfigImpl implements GeoIpConfig {

    /**
     * Off by default.
     */
    private boolean enabled = false;

    /**
     * Default file used until setFileName replaces it.
     */
    private String fileName = "data/GeoLite2-City.mmdb";

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) throws ConfigException {
        failIfLocked();
        this.enabled = enabled;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public void setFileName(String fileName) throws ConfigException {
        failIfLocked();
        // The setter passes the value through checkAndTrim before storing it; the default above is
        // stored directly.
        this.fileName = checkAndTrim("Geo IP file name", fileName);
    }
}
