package com.dortaria.diffusion.api.config;

/**
 * Settings of the lookup of client locations from their IP addresses.
 */
public interface GeoIpConfig extends Config {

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
     * Returns the file name.
     *
     * @return the file name
     */
    String getFileName();

    /**
     * Sets the file name.
     *
     * @param fileName the file name
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setFileName(String fileName) throws ConfigException;
}
