/*
 * Stores the settings of one fan-out connection. It holds a fixed name and URL, credentials,
 * range-checked retry, queue and buffer settings, two timeouts, and its named links. Each timeout
 * falls back to the server's value until it is set here. Every setter and addLink calls
 * failIfLocked before it changes anything. setLocked passes the lock to every link, so one call on
 * the connection locks the links it holds too.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.FanOutConnectionConfig;
import com.dortaria.diffusion.api.config.FanOutLinkConfig;
import com.dortaria.diffusion.api.config.TimeoutsConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link FanOutConnectionConfig}.
 */
public final class FanOutConnectionConfigImpl extends ConfigImpl implements FanOutConnectionConfig {

    private final String name;

    private final String url;

    /**
     * Principal and password are stored as given, with no blank check, and stay null until set.
     */
    private String principal;

    private String password;

    /**
     * Default 1000; the setter accepts any value from 0 up.
     */
    private int retryDelay = 1000;

    /**
     * Default 0, which is also the lowest value the setter accepts.
     */
    private int reconnectTimeout = 0;

    /**
     * Default 10000; the setter's lower bound is 1, so the queue size can't be set to zero.
     */
    private int maximumQueueSize = 10000;

    /**
     * Default 128; the setter accepts 0 up.
     */
    private int recoveryBufferSize = 128;

    /**
     * 128 * 1024 = 131072; the setter's lower bound for both buffers is 1024.
     */
    private int inputBufferSize = 128 * 1024;

    private int outputBufferSize = 128 * 1024;

    /**
     * Held as a reference and read on each timeout getter call, not copied at construction.
     */
    private final TimeoutsConfig serverTimeouts;

    /**
     * -1 marks "not set here", and the getter then returns the server's connection timeout. The
     * setter accepts only 1 and up, so once set the value can't return to the fallback.
     */
    private int connectionTimeout = -1;

    /**
     * Same -1 fallback as connectionTimeout, using the server's write timeout.
     */
    private int writeTimeout = -1;

    private final Map<String, FanOutLinkConfigImpl> links = new LinkedHashMap<>();

    /**
     * Constructor.
     *
     * @param name the connection name
     * @param url the URL of the server to connect to
     * @param serverTimeouts the server timeouts, which apply where this connection sets none
     * @throws ConfigException if the name or URL is blank
     */
    FanOutConnectionConfigImpl(String name, String url, TimeoutsConfig serverTimeouts) throws ConfigException {
        this.name = checkAndTrim("Fan-out connection name", name);
        this.url = checkAndTrim("Fan-out connection URL", url);
        this.serverTimeouts = serverTimeouts;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getPrincipal() {
        return principal;
    }

    @Override
    public void setPrincipal(String principal) throws ConfigException {
        failIfLocked();
        this.principal = principal;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String password) throws ConfigException {
        failIfLocked();
        this.password = password;
    }

    @Override
    public int getRetryDelay() {
        return retryDelay;
    }

    @Override
    public void setRetryDelay(int retryDelay) throws ConfigException {
        failIfLocked();
        this.retryDelay = checkRange("Fan-out retry delay", retryDelay, 0, Integer.MAX_VALUE);
    }

    @Override
    public int getReconnectTimeout() {
        return reconnectTimeout;
    }

    @Override
    public void setReconnectTimeout(int reconnectTimeout) throws ConfigException {
        failIfLocked();
        this.reconnectTimeout = checkRange("Fan-out reconnect timeout", reconnectTimeout, 0, Integer.MAX_VALUE);
    }

    @Override
    public int getMaximumQueueSize() {
        return maximumQueueSize;
    }

    @Override
    public void setMaximumQueueSize(int maximumQueueSize) throws ConfigException {
        failIfLocked();
        this.maximumQueueSize = checkRange("Fan-out maximum queue size", maximumQueueSize, 1, Integer.MAX_VALUE);
    }

    @Override
    public int getRecoveryBufferSize() {
        return recoveryBufferSize;
    }

    @Override
    public void setRecoveryBufferSize(int recoveryBufferSize) throws ConfigException {
        failIfLocked();
        this.recoveryBufferSize = checkRange("Fan-out recovery buffer size", recoveryBufferSize, 0, Integer.MAX_VALUE);
    }

    @Override
    public int getInputBufferSize() {
        return inputBufferSize;
    }

    @Override
    public void setInputBufferSize(int inputBufferSize) throws ConfigException {
        failIfLocked();
        this.inputBufferSize = checkRange("Fan-out input buffer size", inputBufferSize, 1024, Integer.MAX_VALUE);
    }

    @Override
    public int getOutputBufferSize() {
        return outputBufferSize;
    }

    @Override
    public void setOutputBufferSize(int outputBufferSize) throws ConfigException {
        failIfLocked();
        this.outputBufferSize = checkRange("Fan-out output buffer size", outputBufferSize, 1024, Integer.MAX_VALUE);
    }

    @Override
    public int getConnectionTimeout() {
        // Example: while unset (-1), a server timeout of 5000 gives 5000; after
        // setConnectionTimeout(2000) it gives 2000. The server's value is cast to int.
        return connectionTimeout < 0 ? (int) serverTimeouts.getConnectionTimeout() : connectionTimeout;
    }

    @Override
    public void setConnectionTimeout(int connectionTimeout) throws ConfigException {
        failIfLocked();
        this.connectionTimeout = checkRange("Fan-out connection timeout", connectionTimeout, 1, Integer.MAX_VALUE);
    }

    @Override
    public int getWriteTimeout() {
        // Same rule as getConnectionTimeout, using the server's write timeout and the same int
        // cast.
        return writeTimeout < 0 ? (int) serverTimeouts.getWriteTimeout() : writeTimeout;
    }

    @Override
    public void setWriteTimeout(int writeTimeout) throws ConfigException {
        failIfLocked();
        this.writeTimeout = checkRange("Fan-out write timeout", writeTimeout, 1, Integer.MAX_VALUE);
    }

    @Override
    public List<FanOutLinkConfig> getLinks() {
        // A fresh copy in insertion order; changing it doesn't add or remove links.
        return new ArrayList<>(links.values());
    }

    @Override
    public FanOutLinkConfig addLink(String linkName, String selector) throws ConfigException {
        failIfLocked();
        final FanOutLinkConfigImpl link = new FanOutLinkConfigImpl(linkName, selector);
        // The key is the name the link stores. A duplicate throws and keeps the first link, and
        // the message names this connection so the failing entry can be found.
        if (links.putIfAbsent(link.getName(), link) != null) {
            throw new ConfigException("Fan-out link " + linkName + " is already defined for " + name);
        }
        return link;
    }

    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        // Links added later while unlocked are not locked until setLocked is called again.
        links.values().forEach(link -> link.setLocked(locked));
    }
}
