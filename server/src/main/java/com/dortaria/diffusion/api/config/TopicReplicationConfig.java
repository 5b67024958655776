package com.dortaria.diffusion.api.config;

import java.util.Set;

/**
 * Which topics are replicated to the other servers of a cluster.
 */
public interface TopicReplicationConfig extends Config {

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

    /**
     * Returns the included paths.
     *
     * @return the included paths
     */
    Set<String> getIncludedPaths();

    /**
     * Sets the included paths.
     *
     * @param includedPaths the included paths
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setIncludedPaths(Set<String> includedPaths) throws ConfigException;

    /**
     * Returns the excluded paths.
     *
     * @return the excluded paths
     */
    Set<String> getExcludedPaths();

    /**
     * Sets the excluded paths.
     *
     * @param excludedPaths the excluded paths
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setExcludedPaths(Set<String> excludedPaths) throws ConfigException;
}
