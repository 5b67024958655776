/*
 * Holds the settings of one named connector inside a server configuration, checking each value as
 * it is set and refusing changes once the object is locked. Most setters call failIfLocked first,
 * then trim or range-check the input with the inherited helpers; the web server, queue and thread
 * pool setters also look the name up in the owning ServerConfig, so those server entries must
 * exist before the connector refers to them. setLocked passes the lock down to the nested socket
 * conditioning, key store, reconnect and validation policy objects. A few values come from the
 * server: a negative connection timeout falls back to the server's timeouts, and the maximum
 * message size is always the server's.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConnectionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.KeyStoreConfig;
import com.dortaria.diffusion.api.config.QueueConfig;
import com.dortaria.diffusion.api.config.ReconnectConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.api.config.SocketConditioningConfig;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.WebServerConfig;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.configuration.LimitTimeouts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link ConnectorConfig}.
 *
 */
public final class ConnectorConfigImpl
    extends ConfigImpl
    implements ConnectorConfig {

    /**
     * Whether the connector is required to start.
     */
    private boolean isRequired = true;

    /**
     * The server to which the connector belongs.
     */
    private final ServerConfig server;

    /**
     * The name of this connector.
     */
    private final String theName;

    /**
     * IP address of the local server for connections.
     */
    private String theHost = null;

    /**
     * IP port number to listen for connections.
     */
    private int thePort = 8080;

    /**
     * Maximum number of backlogged connections.
     */
    private int theBacklog = 1000;

    /**
     * The maximum number of bytes that are queued for writing to the client at once.
     */
    private long maximumQueuedBytes = Long.MAX_VALUE;

    /**
     * The {@link WebServerConfig} used by the connector.
     */
    private String theWebServer = null;

    /**
     * The connection validation policy file.
     */
    private String theValidationPolicyFile = null;

    /**
     * The queue definition the connector should use.
     */
    private String theQueueDefinition = null;

    /**
     * The thread pool definition the connector should use.
     */
    private String theThreadPoolDefinition = null;

    /**
     * The thread pool definition the connector selector thread should use.
     */
    private String selectorThreadPoolDefinition = null;

    /**
     * IP Addresses from which to ignore connection errors.
     */
    private final List<String> theIgnoreErrorsFrom = new ArrayList<String>();

    /**
     * Socket conditioning configuration.
     */
    private final SocketConditioningConfigImpl theSocketConditioning;

    /**
     * The key stores the server uses for SSL.
     */
    private final KeyStoreConfigImpl theKeyStore;

    /**
     * Reconnect configuration.
     */
    private final ReconnectConfigImpl theReconnect;

    /**
     * System ping frequency.
     */
    private long theSystemPingFrequency = 0L;

    /**
     * Connection timeout; negative means the server timeout is used.
     */
    private long theConnectionTimeout = -1L;

    /**
     * Connection validation policies.
     */
    private final Map<String, ConnectionValidationPolicyConfig> theConnectionPolicies;

    /**
     * The compression schemes to be made available for connectors.
     */
    private Set<SessionConfig.CompressionScheme> theCompressionSchemes;

    /**
     * The start conditions.
     */
    private List<StartCondition> theStartConditions;

    /**
     * The protocols to support on this connector.
     */
    private Set<Protocol> protocols;

    /**
     * Proxy protocol type.
     */
    private ProxyProtocol proxyProtocol;

    /**
     * Constructor.
     *
     * @param server
     *            the server containing this connector configuration.
     * @param name
     *            the name of the connector.
     *
     * @throws ConfigException thrown if the name cannot be used.
     */
    public ConnectorConfigImpl(
        final ServerConfig server,
        final String name) throws ConfigException {

        // Defaults are no proxy protocol, every Protocol enabled, no start conditions and every
        // compression scheme, so a connector works before any of these setters is called.
        this.proxyProtocol = ProxyProtocol.NONE;
        this.protocols = EnumSet.allOf(Protocol.class);
        this.theStartConditions = Collections.emptyList();
        this.theCompressionSchemes = ImmutableSet.from(EnumSet.allOf(SessionConfig.CompressionScheme.class));
        this.theConnectionPolicies = new LinkedHashMap<String, ConnectionValidationPolicyConfig>();
        this.theReconnect = new ReconnectConfigImpl();
        this.theSocketConditioning = new SocketConditioningConfigImpl();
        this.theKeyStore = new KeyStoreConfigImpl();
        this.server = server;
        // The name is trimmed before it is stored, so " main " becomes "main"; a null or all-blank
        // name throws ConfigException and the constructor fails.
        this.theName = checkAndTrim("Connector name", name);
    }

    /**
     * Locking or unlocking here also locks or unlocks every nested config, so a whole connector
     * can be frozen or reopened in one call.
     */
    @Override
    public void setLocked(final boolean locked) {
        super.setLocked(locked);
        theSocketConditioning.setLocked(locked);
        theKeyStore.setLocked(locked);
        theReconnect.setLocked(locked);

        // The cast holds because this map is filled only by addConnectionValidationPolicy, which
        // always stores a ConnectionValidationPolicyConfigImpl.
        for (final ConnectionValidationPolicyConfig connectionPolicy : theConnectionPolicies.values()) {
            ((ConnectionValidationPolicyConfigImpl) connectionPolicy).setLocked(locked);
        }
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public void setRequired(boolean required) throws ConfigException {
        failIfLocked();
        isRequired = required;
    }

    @Override
    public boolean isRequired() {
        return isRequired;
    }

    @Override
    public void setHost(final String host) throws ConfigException {
        failIfLocked();
        // A null or blank host throws, so once a host is set it cannot be put back to null;
        // getHost returns null only until the first successful call.
        theHost = checkAndTrim("Connector host name", host);
    }

    @Override
    public String getHost() {
        return theHost;
    }

    @Override
    public void setPort(final int port) throws ConfigException {
        failIfLocked();
        // checkPort accepts 0 to 65535 inclusive; for example 70000 or -1 throws and the previous
        // port, initially 8080, is kept.
        thePort = checkPort("Connector port", port);
    }

    @Override
    public int getPort() {
        return thePort;
    }

    @Override
    public void setBacklog(final int backlog) throws ConfigException {
        failIfLocked();
        // The backlog is stored without any range check.
        theBacklog = backlog;
    }

    @Override
    public int getBacklog() {
        return theBacklog;
    }

    @Override
    public SocketConditioningConfig getSocketConditioning() {
        return theSocketConditioning;
    }

    @Override
    public void setWebServer(final String webServerName) throws ConfigException {
        // Null clears the setting; any other value is trimmed and must name a web server the
        // owning server already knows, otherwise ConfigException is thrown and the previous value
        // stays.
        failIfLocked();
        if (webServerName != null) {
            final String theName = checkAndTrim("Web Server name", webServerName);

            final WebServerConfig webServer = server.getWebServer(theName);
            if (webServer == null) {
                throw new ConfigException(webServerName + " is not a confgured web server");
            }

            theWebServer = theName;
        } else {
            theWebServer = null;
        }
    }

    @Override
    public String getWebServer() {
        return theWebServer;
    }

    @Override
    public void setValidationPolicyFile(final String validationPolicyFile) throws ConfigException {
        failIfLocked();
        theValidationPolicyFile = validationPolicyFile;
    }

    @Override
    public String getValidationPolicyFile() {
        return theValidationPolicyFile;
    }

    @Override
    public KeyStoreConfig getKeyStore() {
        return theKeyStore;
    }

    @Override
    public void setQueueDefinition(final String queueDefinition) throws ConfigException {
        // Same pattern as setWebServer, but the trimmed name must match a queue in the server's
        // queue configuration, so queues have to be defined before connectors that use them.
        failIfLocked();
        if (queueDefinition != null) {
            final String theName = checkAndTrim("Queue definition name", queueDefinition);

            final QueueConfig queueConfig = server.getQueues().getQueue(theName);
            if (queueConfig == null) {
                throw new ConfigException(theName + " is not a configured queue name");
            }

            theQueueDefinition = theName;
        } else {
            theQueueDefinition = null;
        }
    }

    @Override
    public String getQueueDefinition() {
        return theQueueDefinition;
    }

    @Override
    public ReconnectConfig getReconnect() {
        return theReconnect;
    }

    @Override
    public List<String> getIgnoreErrorsFrom() {
        // A fresh copy is returned each time, so callers cannot change the stored addresses
        // through it.
        return new ArrayList<String>(theIgnoreErrorsFrom);
    }

    @Override
    public void addIgnoreErrorsFrom(final String theIpAddress) throws ConfigException {
        failIfLocked();
        // Null addresses are silently skipped; duplicates are kept, since the list is not checked
        // for existing entries.
        if (theIpAddress != null) {
            theIgnoreErrorsFrom.add(theIpAddress);
        }
    }

    @Override
    public void setThreadPoolDefinition(final String definitionName) throws ConfigException {
        // Null clears the pool; a non-null name is trimmed and must match a pool in the server's
        // thread configuration.
        failIfLocked();
        if (definitionName != null) {
            final String theName = checkAndTrim("Thread pool definition name", definitionName);

            final ThreadPoolConfig threadPool = server.getThreads().getPool(theName);
            if (threadPool == null) {
                throw new ConfigException(theName + " is not a configured thread pool definition");
            }

            theThreadPoolDefinition = theName;
        } else {
            theThreadPoolDefinition = null;
        }
    }

    @Override
    public String getSelectorThreadPoolDefinition() {
        return selectorThreadPoolDefinition;
    }

    @Override
    public void setSelectorThreadPoolDefinition(String selectorThreadPoolDefinition) throws ConfigException {
        failIfLocked();
        // Unlike setThreadPoolDefinition, null is rejected here and the trimmed name is not looked
        // up in the server's thread pools.
        this.selectorThreadPoolDefinition = checkAndTrim("Selector thread pool name", selectorThreadPoolDefinition);
    }

    @Override
    public String getThreadPoolDefinition() {
        return theThreadPoolDefinition;
    }

    @Override
    public void setSystemPingFrequency(long thePingFrequency) throws ConfigException {
        failIfLocked();
        // Zero is accepted and is also the default; any negative value throws.
        theSystemPingFrequency = checkRange("System Ping Frequency", thePingFrequency, 0, Long.MAX_VALUE);
    }

    @Override
    public long getSystemPingFrequency() {
        return theSystemPingFrequency;
    }

    @Override
    public List<ConnectionValidationPolicyConfig> getConnectionValidationPolicies() {
        // The copy keeps insertion order because the backing map is a LinkedHashMap.
        return new ArrayList<ConnectionValidationPolicyConfig>(theConnectionPolicies.values());
    }

    @Override
    public ConnectionValidationPolicyConfig getConnectionValidationPolicy(final String name) {
        // Keys are stored trimmed, so a lookup with " p " will not find a policy added as "p".
        return theConnectionPolicies.get(name);
    }

    @Override
    public ConnectionValidationPolicyConfig addConnectionValidationPolicy(final String name) throws ConfigException {
        // The duplicate check uses the trimmed name, so adding "p" and then " p " throws, although
        // the message quotes the untrimmed name.
        final String theName = checkAndTrim("Connection Validation Policy name", name);
        ConnectionValidationPolicyConfig connectionValidationPolicy = theConnectionPolicies.get(theName);
        if (connectionValidationPolicy != null) {
            throw new ConfigException("Policy " + name + " is already defined");
        }
        connectionValidationPolicy = new ConnectionValidationPolicyConfigImpl(theName);
        theConnectionPolicies.put(theName, connectionValidationPolicy);

        return connectionValidationPolicy;
    }

    @Override
    public ConnectionValidationPolicyConfig removeConnectionValidationPolicy(String name) {
        // Returns null when no policy has that exact name.
        return theConnectionPolicies.remove(name);
    }

    @Override
    public ProxyProtocol getProxyProtocol() {
        return proxyProtocol;
    }

    @Override
    public void setProxyProtocol(ProxyProtocol protocol) throws ConfigException {
        failIfLocked();
        // Null is rejected so getProxyProtocol never returns null; NONE is the way to turn the
        // proxy protocol off.
        if (protocol == null) {
            throw new ConfigException("Proxy protocol type not supplied");
        } else {
            this.proxyProtocol = protocol;
        }
    }

    @Override
    public String toString() {
        return "ConnectorConfig '" + getName() + "'";
    }

    @Override
    public void setConnectionTimeout(long connectionTimeout) throws ConfigException {
        failIfLocked();
        // The value must be at least 1, so this setter cannot restore the negative "use the server
        // timeout" state; the result of LimitTimeouts.limitTimeout on the checked value is what
        // gets stored.
        theConnectionTimeout = LimitTimeouts.limitTimeout(
            "connection timeout",
            checkRange("connection timeout", connectionTimeout, 1, Long.MAX_VALUE));
    }

    @Override
    public long getMaximumQueuedBytes() {
        return maximumQueuedBytes;
    }

    @Override
    public void setMaximumQueuedBytes(long maximumQueuedBytes) throws ConfigException {
        failIfLocked();
        // Zero up to Long.MAX_VALUE is allowed; the default Long.MAX_VALUE leaves the queue in
        // effect unbounded.
        this.maximumQueuedBytes =
            checkRange("maximumQueuedBytes", maximumQueuedBytes, 0, Long.MAX_VALUE);
    }

    @Override
    public long getConnectionTimeout() {
        // With the default of -1 this returns the server's connection timeout; after
        // setConnectionTimeout(5000) it returns the stored, limited value instead.
        return (theConnectionTimeout < 0) ? server.getTimeouts().getConnectionTimeout() : theConnectionTimeout;
    }

    @Override
    public void setCompressionSchemes(final Set<SessionConfig.CompressionScheme> compressionSchemes) throws ConfigException {
        failIfLocked();
        // The new set replaces the previous one whole; nothing is merged with the earlier schemes.
        this.theCompressionSchemes = ImmutableSet.from(compressionSchemes);
    }

    @Override
    public Set<SessionConfig.CompressionScheme> getCompressionSchemes() {
        return theCompressionSchemes;
    }

    @Override
    public int getMaximumMessageSize() {
        // Not held per connector: every call reads the owning server's current value.
        return server.getMaximumMessageSize();
    }

    @Override
    public List<StartCondition> getStartConditions() {
        return theStartConditions;
    }

    @Override
    public void setStartConditions(List<? extends StartCondition> startConditions) throws ConfigException {
        failIfLocked();
        // The caller's list is copied into a new ArrayList and wrapped unmodifiable, so later
        // changes to that list have no effect and getStartConditions returns a list that cannot be
        // modified; a null argument fails in the ArrayList constructor.
        this.theStartConditions = Collections.<StartCondition>unmodifiableList(new ArrayList<StartCondition>(startConditions));
    }

    @Override
    public void setProtocols(Set<Protocol> protocols) throws ConfigException {
        failIfLocked();
        // Built with ImmutableSet.from, as the constructor's compression-scheme default is, and
        // the result is returned as is by getProtocols.
        this.protocols = ImmutableSet.<Protocol>from(protocols);
    }

    @Override
    public Set<Protocol> getProtocols() {
        return protocols;
    }
}
