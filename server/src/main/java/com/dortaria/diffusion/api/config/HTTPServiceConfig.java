package com.dortaria.diffusion.api.config;

import com.dortaria.diffusion.api.webserver.HTTPServiceDetails;

import java.util.Map;

/**
 * A service that handles the HTTP requests whose path matches a pattern.
 */
public interface HTTPServiceConfig extends Config, HTTPServiceDetails {

    /**
     * Returns the name.
     *
     * @return the name
     */
    String getName();

    /**
     * Returns the class name.
     *
     * @return the class name
     */
    String getClassName();

    /**
     * Returns the url pattern.
     *
     * @return the url pattern
     */
    String getUrlPattern();

    /**
     * Returns the debug flag.
     *
     * @return the debug flag
     */
    boolean isDebug();

    /**
     * Sets the debug flag.
     *
     * @param debug the debug flag
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setDebug(boolean debug) throws ConfigException;

    /**
     * Returns the maximum inbound request size, in bytes.
     *
     * @return the maximum inbound request size in bytes
     */
    int getMaximumInboundRequestSize();

    /**
     * Sets the maximum inbound request size, in bytes.
     *
     * @param maximumInboundRequestSize the maximum inbound request size in bytes
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setMaximumInboundRequestSize(int maximumInboundRequestSize) throws ConfigException;

    /**
     * Returns the properties passed to the service handler.
     *
     * @return the properties
     */
    Map<String, String> getProperties();
}
