package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Root of the configuration hierarchy.
 *
 * @see ServerConfigLoader
 * @see ServerConfiguration
 */
public interface ServerConfig extends Config {

    /**
     * Set the server name to be used and reported. Maximum length of 50 characters.
     *
     * @param serverName The maximum of 50 character server name to use.
     * @throws ConfigException If object is locked, or the name is too long.
     */
    void setServerName(String serverName) throws ConfigException;

    /**
     * Get the server name. Maximum length of 50 characters. If not set this will default to "Diffusion".
     *
     * @return The server name.
     */
    String getServerName();

    /**
     * Set the persistence (and replication data) directory.
     *
     * @param directory The directory to be used for release files and replication data.
     * @throws ConfigException If object is locked.
     */
    void setPersistenceDirectory(String directory) throws ConfigException;

    /**
     * Get persistence and replication data directory.
     *
     * @return The persistence and replication data directory. If empty, persistence and replication features are
     *      disabled.
     */
    String getPersistenceDirectory();

    /**
     * Set the maximum message size for clients and back end connections. This limits all inbound and outbound messages
     * for clients. If this is too small then then a large number of features may be unavailable. Also please note this
     * value does not apply to outbound control or inbound administration messages.
     *
     * @param maximumMessageSize Maximum message size in bytes.
     * @throws ConfigException If object is locked, or value is less than 1024.
     */
    void setMaximumMessageSize(int maximumMessageSize) throws ConfigException;

    /**
     * Return configured maximum message size.
     *
     * @return Maximum message size in bytes.
     */
    int getMaximumMessageSize();

    /**
     * Set the log directory to be used by default.
     *
     * @param logDirectory The log directory to be used by default.
     * @throws ConfigException If object is locked.
     */
    void setDefaultLogDirectory(String logDirectory) throws ConfigException;

    /**
     * Get the log directory to be used by default.
     *
     * @return The log directory to be used by default.
     */
    String getDefaultLogDirectory();

    /**
     * An optional log file to monitor console (System.out) and console.err (System.err) to.
     *
     * @param logFile Log file to monitor
     * @throws ConfigException If object is locked.
     */
    void setConsoleMonitoredLog(String logFile) throws ConfigException;

    /**
     * Return optional log file to monitor console (System.out) and console.err (System.err).
     *
     * @return the path of the log file to monitor. May be empty to indicate no monitoring.
     */
    String getConsoleMonitoredLog();

    /**
     * Returns the timeouts configuration.
     *
     * @return The timeouts configuration.
     */
    TimeoutsConfig getTimeouts();

    /**
     * Returns threading configuration.
     *
     * @return The threading configuration.
     */
    ThreadsConfig getThreads();

    /**
     * Get list of connector configurations.
     *
     * @return A list of connector configurations.
     */
    List<ConnectorConfig> getConnectors();

    /**
     * Returns a ConnectorConfig, if any, by name.
     *
     * @param name Name of the connector
     * @return The connector configuration, or null if none found.
     */
    ConnectorConfig getConnector(String name);

    /**
     * Adds a ConnectorConfig, with name specified.
     *
     * @param name Name of the connector.
     * @return The new ConnectorConfig
     * @throws ConfigException If object is locked.
     */
    ConnectorConfig addConnector(String name) throws ConfigException;

    /**
     * Returns multiplex configuration.
     *
     * @return The multiplex configuration.
     */
    MultiplexerConfig getMultiplexerConfiguration();

    /**
     * Get list of web server configurations.
     *
     * @return A list of web server configurations.
     */
    List<WebServerConfig> getWebServers();

    /**
     * Returns a WebServerConfig, if any, by name.
     *
     * @param name Name of the web server.
     * @return The web server configuration, or null if none found.
     */
    WebServerConfig getWebServer(String name);

    /**
     * Adds a WebServerConfig, with name specified.
     *
     * @param name Name of the web server.
     * @return The new WebServerConfig
     * @throws ConfigException If object is locked.
     */
    WebServerConfig addWebServer(String name) throws ConfigException;

    /**
     * Returns security configuration.
     *
     * @return The security configuration.
     */
    SecurityConfig getSecurity();

    /**
     * Returns Geo IP configuration.
     *
     * @return The GEO IP configuration.
     */
    GeoIpConfig getGeoIp();

    /**
     * Returns user libraries configuration.
     *
     * @return The user libraries configuration.
     */
    UserLibrariesConfig getUserLibraries();

    /**
     * Returns the hooks configuration.
     *
     * @return The hooks configuration.
     */
    HooksConfig getHooks();

    /**
     * Returns the management configuration.
     *
     * @return The management configuration.
     */
    ManagementConfig getManagement();

    /**
     * Returns the mimes configuration.
     *
     * @return The mimes configuration.
     */
    MimesConfig getMimes();

    /**
     * Returns the statistics reporting configuration.
     * This determines the amount and format of statistics data collected by the Diffusion service.
     *
     * @return the Statistics configuration
     */
    StatisticsConfig getStatistics();

    /**
     * Returns configuration for data replication from other Diffusion servers and topic replication to targets.
     * Topic replication to targets is no longer supported.
     *
     * @return the data replication configuration
     */
    ReplicationConfig getReplication();

    /**
     * Returns the log configuration. Any log configuration overrides set here are not re-applied after server startup
     * has been completed.
     *
     * @return The logging configuration.
     * @deprecated Any log configuration overrides set here are not re-applied after server startup has been completed
     * and no guarantee can be made about how the configuration will be applied.
     */
    @Deprecated
    LoggingConfig getLogging();

    /**
     * Returns a list of thread pools that can be used by {@link Connection}s to handle data
     * from other servers in the cluster.
     *
     * @return containing threads to use with {@link Connection}s to handle multiplexed data.
     */
    SelectorThreadPoolsConfig getSelectorThreadPools();

    /**
     * Returns configuration for fan-out.
     * This was used for the Hub feature of the Diffusion 4 product which also enabled this feature. Use of this
     * configuration may have no effect.
     *
     * @return the fan-out configuration
     * @deprecated use of this configuration may have no effect
     */
    @Deprecated
    FanOutConfig getFanOut();

    /**
     * Returns configuration for message queues and the Pub/Sub service.
     *
     * @return the queue configuration
     */
    QueuesConfig getQueues();

    /**
     * Returns configuration for the persistence service.
     *
     * @return the persistence service configuration
     */
    PersistenceConfig getPersistence();
}
