package com.dortaria.diffusion.api.config;

import java.util.List;
import java.util.Set;

/**
 * Configuration for a connector (transport endpoint).
 *
 */
public interface ConnectorConfig extends SessionConfig, Config {

    /**
     * This condition is used as an entry in the list of conditions for
     * {@link #setStartConditions}. This condition returns from
     * {@link WhenConnectorIsReadyHandler#onStartAwaitCondition}
     * when all cluster nodes are known to have
     * cluster-shareable configuration properties restored after a restart.
     */
    public static final StartCondition CLUSTER_CONFIGURATION_RESTORED_CONDITION =
        new StartCondition() {};

    /**
     * This condition is used as an entry in the list of conditions for
     * {@link #setStartConditions}. This condition returns from
     * {@link WhenConnectorIsReadyHandler#onStartAwaitCondition}
     * when all locally-originated replicated topics are known to have been
     * restored after a restart.
     */
    public static final StartCondition REPLICATED_TOPICS_RESTORED_CONDITION =
        new StartCondition() {};

    /**
     * This condition is used as an entry in the list of conditions for
     * {@link #setStartConditions}. This condition returns from
     * {@link WhenConnectorIsReadyHandler#onStartAwaitCondition}
     * when all persisted topics are known to have been restored after a restart
     */
    public static final StartCondition PERSISTED_TOPICS_RESTORED_CONDITION =
        new StartCondition() {};

    /**
     * Get user-specified name.
     * This will be of the form "diffusion" or "diffusion-ssl" in the default configuration file provided with the server.
     * @return User-specified name of the connector.
     */
    String getName();

    /**
     * If any connector configured with this property fails to listen, then the server startup will fail.
     * @param required If true then this listener will be treated as required for the required listeners check.
     * @throws ConfigException If this configuration is locked.
     */
    void setRequired(boolean required) throws ConfigException;

    /**
     * Returns whether this connector is required. Refer to {@link #setRequired}.
     * @return True if this is a required connector, otherwise false.
     */
    boolean isRequired();

    /**
     * Optional address. Defaults to wildcard.
     *
     * @param host     The host of the connection
     * @throws ConfigException If this configuration is locked.
     */
    void setHost(String host) throws ConfigException;

    /**
     * Return the host address this connector should listen on.
     * @return The host. This may be null, which means all hostnames.
     */
    String getHost();

    /**
     * Required.
     *
     * @param port     The port number of the connection
     * @throws ConfigException If this configuration is locked.
     */
    void setPort(int port) throws ConfigException;

    /**
     * Return the port this connector should listen on.
     * @return The port.
     */
    int getPort();

    /**
     * Optional listen backlog. Defaults to platform value.
     *
     * @param backlog  The configured connector's backlog
     * @throws ConfigException If this configuration is locked.
     */
    void setBacklog(int backlog) throws ConfigException;

    /**
     * Return the listen backlog for this connector.
     * @return The backlog.
     */
    int getBacklog();

    /**
     * The configuration for socket conditioning.
     *
     * @return      The socket conditioning configuration.
     */
    SocketConditioningConfig getSocketConditioning();

    /**
     * Optional websever to use.
     *
     * @param webServer     The configured connector's webserver
     * @throws ConfigException If this configuration is locked.
     */
    void setWebServer(String webServer) throws ConfigException;

    /**
     * Return the web server associated with this connector, if any.
     * @return The name of the web server. May be null to indicate none.
     */
    String getWebServer();

    /**
     * Optional validator policy configuration file.
     *
     * @param validationPolicyFile The URL of the validator policy config file.
     * @throws ConfigException If this configuration is locked.
     */
    void setValidationPolicyFile(String validationPolicyFile) throws ConfigException;

    /**
     * Return the pathname of the validation policy configuration to use for this connector.
     * @return The name or path of the file. May be null to indicate no configuration.
     */
    String getValidationPolicyFile();

    /**
     * Optional keystore configuration. Defaults to server configuration.
     *
     * @return The key store config or null if not configured.
     */
    KeyStoreConfig getKeyStore();

    /**
     * Get list of connections to ignore errors from.
     *
     * @return A list containing connections that errors should be ignored from.
     */
    List<String> getIgnoreErrorsFrom();

    /**
     * Add a connection to ignore errors from.
     *
     * @param  connection  The connection to set.
     * @throws ConfigException If this configuration is locked.
     */
    void addIgnoreErrorsFrom(String connection) throws ConfigException;

    /**
     * Name of the thread pool definition used for this connector.
     *
     * @param threadPool     Name of the thread pool definition to use.
     * @throws ConfigException If the specified thread pool cannot be found.
     */
    void setThreadPoolDefinition(String threadPool) throws ConfigException;

    /**
     * Get the thread pool definition used for this connector.
     *
     * @return Name of thread pool definition used.
     */
    String getThreadPoolDefinition();

    /**
     * Name of the selector thread pool definition used for this connector.
     *
     * @param selectorThreadPool     Name of the selector thread pool definition to use.
     * @throws ConfigException If the specified thread pool cannot be found.
     */
    void setSelectorThreadPoolDefinition(String selectorThreadPool) throws ConfigException;

    /**
     * Get the selector threadpool definition used for this connector.
     *
     * @return Name of selector thread pool definition used.
     */
    String getSelectorThreadPoolDefinition();

    /**
     * List of configured connection validation policies.
     *
     * @return      The list of connection validation policies.
     */
    List<ConnectionValidationPolicyConfig> getConnectionValidationPolicies();

    /**
     * Get a connection validation policy by name.
     *
     * @param name The name of the connection validation policy.
     * @return The connection validation policy or null if not found.
     */
    ConnectionValidationPolicyConfig getConnectionValidationPolicy(String name);

    /**
     * Add a connection validation policy with the given name.
     *
     * @param name The name of the connection validation policy.
     * @return The connection validation policy.
     * @throws ConfigException If this configuration is locked.
     */
    ConnectionValidationPolicyConfig addConnectionValidationPolicy(
        String name) throws ConfigException;

    /**
     * Remove a connection validation policy.
     *
     * @param name The name of the connection validation policy.
     * @return The connection validation policy that was removed or null if none was found.
     */
    ConnectionValidationPolicyConfig removeConnectionValidationPolicy(String name);

    /**
     * Valid options for the proxy protocol configuration. See
     * {@link #getProxyProtocol()} and {@link #setProxyProtocol(ProxyProtocol)}.
     */
    static enum ProxyProtocol {
        /**
         * Don't use the HAProxy protocol to determine the client's IP address;
         * if the connection is through a proxy then the Diffusion server will
         * see the proxy's IP address as the "client.ip" property rather than
         * the client's original address
         */
        NONE,

        /**
         * Determine client IP address using the HAProxy protocol.
         * Incoming connections that do not use the HAProxy protocol are not
         * accepted.
         */
        HA_PROXY;

        /**
         * Parse a name and convert to a {@link ProxyProtocol}. Matching is
         * case insensitive.
         * @param name  The name of a value in {@link ProxyProtocol}
         * @return A {@link ProxyProtocol}.
         */
        public static ProxyProtocol fromName(String name) {
            // A null name is rejected here with an explicit message, so callers get an
            // IllegalArgumentException rather than a NullPointerException from the upper-casing
            // below.
            if (name == null) {
                throw new IllegalArgumentException(
                    "A name must be provided, null is not allowed");
            }
            // Upper-casing makes the match case insensitive, so "ha_proxy" and "Ha_Proxy" both
            // give HA_PROXY. No other normalisation is done, so "ha-proxy" or " none" fail. Any
            // unknown name makes valueOf throw IllegalArgumentException. The input must match a
            // constant name, not a description.
            return valueOf(name.toUpperCase());
        }
    }

    /**
     * Get whether the HAProxy protocol should be used to obtain the client IP address.
     * Defaults to the appropriate default for the connector name.
     * Names beginning with "mqtt" default to {@link ProxyProtocol#HA_PROXY}, while other names default to
     * {@link ProxyProtocol#NONE}.
     *
     * @return The proxy protocol configured on this connector or the default (HA_PROXY for mqtt, NONE for other
     * connectors) if not explicitly configured.
     */
    ProxyProtocol getProxyProtocol();

    /**
     * Set whether the HAProxy protocol should be used to obtain the client IP address.
     * Defaults to {@link ProxyProtocol#HA_PROXY} for names beginning with "mqtt". Defaults to {@link
     * ProxyProtocol#NONE} for other connector names.
     *
     * @param proxyProtocol Set the proxy protocol to one of the available options.
     * @throws ConfigException If this configuration is locked.
     */
    void setProxyProtocol(ProxyProtocol proxyProtocol) throws ConfigException;

    /**
     * A client connection that does not complete the handshake within this time interval will be closed.
     * @return Number of milliseconds after which to disconnect new connections.
     */
    long getConnectionTimeout();

    /**
     * Set the maximum time a new connection has to complete the connection handshake.
     *
     * @param connectionTimeout Number of milliseconds after which to disconnect new connections.
     *                          If zero, new connections will never be dropped.
     * @throws ConfigException If this configuration is locked.
     */
    void setConnectionTimeout(long connectionTimeout) throws ConfigException;

    /**
     * Get the list of start conditions configured for this connector.
     *
     * <p>Each entry in the returned list is either a simple condition provided by
     * Diffusion such as {@link #REPLICATED_TOPICS_RESTORED_CONDITION} or can be a
     * condition specific to a feature such as
     * {@link org.diffusion.features.fanout.FanOutFeatureConfig#newLinkReadyStartCondition(String)}.
     *
     * The out-of-the-box conditions should be used in preference to setting a timeout period.</p>
     *
     * @return A list of conditions that must be complete before the connector considers itself to be
     * in a state where it can receive client connections.
     * @see #setStartConditions(List)
     */
    List<StartCondition> getStartConditions();

    /**
     * Set the list of start conditions to check before a connector is reported as ready.
     *
     * <p>Each entry in the list is either a simple condition provided by Diffusion such
     * as {@link #REPLICATED_TOPICS_RESTORED_CONDITION} or can be a condition specific to a
     * feature such as
     * {@link org.diffusion.features.fanout.FanOutFeatureConfig#newLinkReadyStartCondition(String)}.</p>
     *
     * @param requiredStartConditions A list of conditions that must be complete before the connector
     * is enabled to receive client connections.
     * @throws ConfigException when locked
     * @see #getStartConditions()
     */
    void setStartConditions(List<? extends StartCondition> requiredStartConditions) throws ConfigException;

    /**
     * An optional condition to defer connector enablement that can be included in
     * the {@link #setStartConditions(List)} list.
     */
    static interface StartCondition {
    }

    /**
     * A condition that can be set in the {@link #setStartConditions(java.util.List)} list.
     *
     * <p>This condition instance returns from
     * {@link WhenConnectorIsReadyHandler#onStartAwaitCondition()} when any
     * host is available via the {@link com.dortaria.diffusion.api.topic.remote.RemoteTopicView} with the
     * {@link #getName() provided name}.</p>
     */
    static final class RemoteTopicViewReadyCondition implements StartCondition {
        /** The name of the host. */
        private final String name;

        /**
         * Constructor.
         *
         * @param name the name of the host
         */
        public RemoteTopicViewReadyCondition(String name) {
            // The name is stored exactly as given, with no trimming or null check. Whatever is
            // passed here is what getName returns.
            this.name = name;
        }

        /**
         * @return the name of the host
         */
        public String getName() {
            // Returns the name exactly as it was passed to the constructor, including null.
            return name;
        }
    }

    /**
     * A condition that can be set in the {@link #setStartConditions(java.util.List)} list.
     *
     * <p>This condition instance returns from
     * {@link WhenConnectorIsReadyHandler#onStartAwaitCondition()} when the
     * link name to the host is available for the connection
     * this has been added to.</p>
     */
    static final class FanoutLinkReadyCondition implements StartCondition {
        /**
         * The connection to the fanout service.
         */
        private final String connection;

        /**
         * The name of the link to enable the host.
         */
        private final String link;

        /**
         * Constructor with connection and link name to enable the host.
         *
         * @param connection the connection to the fan out service
         * @param link the name of the host
         */
        public FanoutLinkReadyCondition(String connection, String link) {
            // Neither value is checked here, so either may be null or empty. Both are kept exactly
            // as passed and fixed for the life of the instance.
            this.connection = connection;
            this.link = link;
        }

        /**
         * @return the connection to the fan out service
         */
        public String getConnection() {
            return connection;
        }

        /**
         * @return the name of the link to the host
         */
        public String getLink() {
            return link;
        }
    }

    /**
     * Transport protocols that a Diffusion connector can use.
     *
     * @see #setProtocols(java.util.Set)
     * @see #getProtocols()
     */
    public enum Protocol {

        /**
         * Diffusion WebSocket transport
         */
        DIFFUSION_WEBSOCKET,

        /**
         * Diffusion HTTP long poll transport
         */
        DIFFUSION_HTTP_LONG_POLL,

        /**
         * MQTT over plain TCP
         */
        MQTT_TCP,

        /**
         * MQTT over WebSocket
         */
        MQTT_WEBSOCKET;

    }

    /**
     * Set the transport protocols that the Diffusion server uses to accept client connections
     * on this connector.
     * <p>
     * By default, connectors named "mqtt" and "mqtt-ssl" will use {@link Protocol#MQTT_TCP}; non-MQTT connectors
     * will use {@link Protocol#DIFFUSION_WEBSOCKET} and {@link Protocol#DIFFUSION_HTTP_LONG_POLL}.
     *
     * @param protocols the transport protocols to apply to this connector.
     * @throws ConfigException when configuration is locked
     */
    void setProtocols(Set<Protocol> protocols) throws ConfigException;

    /**
     * This connector's listening transport protocols.
     * <p>
     * Depending on the capabilities of the Diffusion SDK or other MQTT v3.1.1 client, the MQTT_WEBSOCKET protocol
     * may be an unusual choice. Tools such as the Diffusion Command Line Client cannot use the MQTT Command-Line
     * Client with a Diffusion server that has only the MQTT_WEBSOCKET transport enabled.
     * </p>
     * <p>A connector must listen to at least one of the {@link Protocol}s defined in {@link Protocol}
     * for the connector to be usable by clients.</p>
     * @return The transport protocols this connector is configured to use.
     */
    Set<Protocol> getProtocols();
}
