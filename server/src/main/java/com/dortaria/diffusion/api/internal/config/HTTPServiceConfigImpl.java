package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.HTTPServiceConfig;

import java.util.Map;

/**
 * Implementation of {@link HTTPServiceConfig}.
 */
public final class HTTPServiceConfigImpl extends ConfigImpl implements HTTPServiceConfig {

    private final String name;

    private final String className;

    private final String urlPattern;

    private boolean debug = false;

    private int maximumInboundRequestSize = 1024 * 1024;

    /**
     * Constructor.
     *
     * @param name the service name
     * @param className the class of the {@code HTTPServiceHandler}
     * @param urlPattern the regular expression that request paths must match
     * @throws ConfigException if any value is blank
     */
    HTTPServiceConfigImpl(String name, String className, String urlPattern) throws ConfigException {
        this.name = checkAndTrim("HTTP service name", name);
        this.className = checkAndTrim("HTTP service class", className);
        this.urlPattern = checkAndTrim("HTTP service URL pattern", urlPattern);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public String getUrlPattern() {
        return urlPattern;
    }

    @Override
    public boolean isDebug() {
        return debug;
    }

    @Override
    public void setDebug(boolean debug) throws ConfigException {
        failIfLocked();
        this.debug = debug;
    }

    @Override
    public int getMaximumInboundRequestSize() {
        return maximumInboundRequestSize;
    }

    @Override
    public void setMaximumInboundRequestSize(int maximumInboundRequestSize) throws ConfigException {
        failIfLocked();
        this.maximumInboundRequestSize = checkRange("Maximum inbound request size", maximumInboundRequestSize, 1, Integer.MAX_VALUE);
    }

    @Override
    public Map<String, String> getProperties() {
        // No properties can be configured for a service.
        return Map.of();
    }
}
