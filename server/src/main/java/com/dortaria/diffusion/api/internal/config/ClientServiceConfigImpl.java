/*
 * Holds the settings of one named client service, each field starting at a default and changed
 * only through setters that run the inherited lock check before assigning. Text values pass
 * through checkAndTrim and numbers through checkRange, and the getters return whatever those
 * helpers gave back.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.config.ConfigException;

/**
 * Implementation of {@link ClientServiceConfig}.
 */
public final class ClientServiceConfigImpl extends ConfigImpl implements ClientServiceConfig {

    private final String name;

    private boolean debug = false;

    private String corsOrigin;

    private String websocketOrigin = ".*";

    private boolean cookieDisabled = false;

    private long messageSequenceTimeout = 4000L;

    /**
     * The default is 1024 * 1024 = 1,048,576, well inside the range the setter accepts.
     */
    private int maximumInboundRequestSize = 1024 * 1024;

    /**
     * Constructor.
     *
     * @param name the service name
     * @throws ConfigException if the name is blank
     */
    ClientServiceConfigImpl(String name) throws ConfigException {
        // The name is set only here and has no setter, so it is checked once; under the
        // constructor's contract a blank name throws instead of building an instance.
        this.name = checkAndTrim("Client service name", name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isDebug() {
        return debug;
    }

    @Override
    public void setDebug(boolean debug) throws ConfigException {
        // The lock check comes before the write, so a locked configuration throws and keeps its
        // old value.
        failIfLocked();
        this.debug = debug;
    }

    @Override
    public String getCORSOrigin() {
        return corsOrigin;
    }

    @Override
    public void setCORSOrigin(String corsOrigin) throws ConfigException {
        failIfLocked();
        // null is stored as is, so the origin can be unset; only a non-null value is sent through
        // checkAndTrim.
        this.corsOrigin = corsOrigin == null ? null : checkAndTrim("CORS origin", corsOrigin);
    }

    @Override
    public String getWebsocketOrigin() {
        return websocketOrigin;
    }

    @Override
    public boolean isCookieDisabled() {
        return cookieDisabled;
    }

    @Override
    public long getMessageSequenceTimeout() {
        return messageSequenceTimeout;
    }

    @Override
    public int getMaximumInboundRequestSize() {
        return maximumInboundRequestSize;
    }

    @Override
    public void setMaximumInboundRequestSize(int maximumInboundRequestSize) throws ConfigException {
        failIfLocked();
        // An int cannot exceed Integer.MAX_VALUE, so only the lower bound of 1 can reject a value.
        this.maximumInboundRequestSize = checkRange("Maximum inbound request size", maximumInboundRequestSize, 1, Integer.MAX_VALUE);
    }
}
