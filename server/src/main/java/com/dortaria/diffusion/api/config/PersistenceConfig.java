package com.dortaria.diffusion.api.config;

/**
 * Whether topics and configuration are persisted to disk.
 */
public interface PersistenceConfig extends Config {

    /**
     * Returns the enabled flag.
     *
     * @return the enabled flag
     */
    boolean isEnabled();

    /**
     * Sets the enabled flag.
     *
     * @param enabled the enabled flag
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setEnabled(boolean enabled) throws ConfigException;
}
