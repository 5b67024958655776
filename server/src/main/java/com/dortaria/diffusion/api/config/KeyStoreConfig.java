package com.dortaria.diffusion.api.config;

/**
 * The key store that secures connections with TLS.
 */
public interface KeyStoreConfig extends Config {

    /**
     * Returns the file.
     *
     * @return the file
     */
    String getFile();

    /**
     * Sets the file.
     *
     * @param file the file
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setFile(String file) throws ConfigException;

    /**
     * Returns the password.
     *
     * @return the password
     */
    String getPassword();

    /**
     * Sets the password.
     *
     * @param password the password
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setPassword(String password) throws ConfigException;

    /**
     * Returns the mandatory flag.
     *
     * @return the mandatory flag
     */
    boolean isMandatory();

    /**
     * Sets the mandatory flag.
     *
     * @param mandatory the mandatory flag
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setMandatory(boolean mandatory) throws ConfigException;
}
