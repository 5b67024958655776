package com.dortaria.diffusion.api.config;

/**
 * Classes of user code that the server calls when it starts and stops.
 */
public interface HooksConfig extends Config {

    /**
     * Returns the startup hook.
     *
     * @return the startup hook
     */
    String getStartupHook();

    /**
     * Sets the startup hook.
     *
     * @param startupHook the startup hook
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setStartupHook(String startupHook) throws ConfigException;

    /**
     * Returns the shutdown hook.
     *
     * @return the shutdown hook
     */
    String getShutdownHook();

    /**
     * Sets the shutdown hook.
     *
     * @param shutdownHook the shutdown hook
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setShutdownHook(String shutdownHook) throws ConfigException;
}
