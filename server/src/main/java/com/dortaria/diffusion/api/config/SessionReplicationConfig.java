package com.dortaria.diffusion.api.config;

/**
 * Whether sessions are replicated to the other servers of a cluster.
 */
public interface SessionReplicationConfig extends Config {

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
