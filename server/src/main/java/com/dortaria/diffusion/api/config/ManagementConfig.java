package com.dortaria.diffusion.api.config;

/**
 * Settings of remote JMX management.
 */
public interface ManagementConfig extends Config {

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
     * Returns the host.
     *
     * @return the host
     */
    String getHost();

    /**
     * Sets the host.
     *
     * @param host the host
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setHost(String host) throws ConfigException;

    /**
     * Returns the registry port.
     *
     * @return the registry port
     */
    int getRegistryPort();

    /**
     * Sets the registry port.
     *
     * @param registryPort the registry port
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setRegistryPort(int registryPort) throws ConfigException;

    /**
     * Returns the connection port.
     *
     * @return the connection port
     */
    int getConnectionPort();

    /**
     * Sets the connection port.
     *
     * @param connectionPort the connection port
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setConnectionPort(int connectionPort) throws ConfigException;

    /**
     * Returns the keystore config.
     *
     * @return the keystore config
     */
    KeyStoreConfig getKeystoreConfig();
}
