/*
 * Holds the server's root configuration: simple settings, ordered maps of named connectors and web
 * servers, and one nested config object per area (queues, threads, logging and so on). Setters
 * call failIfLocked before changing anything, and setLocked passes the lock flag down to the
 * nested configs and to every connector and web server. validate is the step that fills gaps: it
 * creates default queues, an inbound thread pool, connectors and a web server where none were
 * given, caps multiplexers at the licensed core count, and warns about service thread counts.
 * Queues are validated before connectors, so the default high-volume connector finds LargeQueue
 * already present in the usual case.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.FanOutConfig;
import com.dortaria.diffusion.api.config.GeoIpConfig;
import com.dortaria.diffusion.api.config.HooksConfig;
import com.dortaria.diffusion.api.config.JournalConfig;
import com.dortaria.diffusion.api.config.LoggingConfig;
import com.dortaria.diffusion.api.config.ManagementConfig;
import com.dortaria.diffusion.api.config.MimesConfig;
import com.dortaria.diffusion.api.config.MultiplexerConfig;
import com.dortaria.diffusion.api.config.PersistenceConfig;
import com.dortaria.diffusion.api.config.QueueConfig;
import com.dortaria.diffusion.api.config.QueuesConfig;
import com.dortaria.diffusion.api.config.SelectorThreadPoolsConfig;
import com.dortaria.diffusion.api.config.SocketConditioningConfig;
import com.dortaria.diffusion.api.config.StatisticsConfig;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.ThreadsConfig;
import com.dortaria.diffusion.api.config.TimeoutsConfig;
import com.dortaria.diffusion.api.config.UserLibrariesConfig;
import com.dortaria.diffusion.api.config.WebServerConfig;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Top level of the configuration for the server.
 * <p>
 * Groups the settings under the root node, including multiple connectors and
 * web servers.
 */
public final class ServerConfigImpl extends ConfigImpl implements InternalServerConfig {
    /**
     * Looks up messages by key, such as DIFFUSION_CREATING_DEFAULT_CONNECTOR; the extra arguments
     * fill that message.
     */
    private static final Logger LOG = I18nLogger.getLogger(ServerConfigImpl.class);

    static final String DEFAULT_LOG_DIRECTORY = "logs";

    static final String DEFAULT_CONSOLE_MONITORED_LOG = "Server.log";

    /**
     * Defaults to 256 * 1024 = 262144; setMaximumMessageSize rejects anything below 64.
     */
    private int theMaxMessageSize = 256 * 1024;

    private final TimeoutsConfigImpl theTimeouts = new TimeoutsConfigImpl();

    private final ThreadsConfigImpl theThreadPools = new ThreadsConfigImpl();

    /**
     * Filled by the constructor from the local host name, or "DiffusionServer" if that lookup
     * fails.
     */
    private String theServerName;

    /**
     * Stays null until setPersistenceDirectory is called; the getter can return null.
     */
    private String thePersistenceDirectory = null;

    private String theDefaultLogDirectory = DEFAULT_LOG_DIRECTORY;

    private String theConsoleMonitoredLog = DEFAULT_CONSOLE_MONITORED_LOG;

    /**
     * Keyed by trimmed name; LinkedHashMap keeps insertion order, so getConnectors lists
     * connectors in the order they were added.
     */
    private final Map<String, ConnectorConfig> theConnectors = new LinkedHashMap<>();

    /**
     * Insertion order matters: validateWebServer uses the first entry as the web server for
     * default connectors.
     */
    private final Map<String, WebServerConfig> theWebServers = new LinkedHashMap<>();

    private final MultiplexerConfig theMultiplexer = new MultiplexerConfigImpl();

    private final GeoIpConfigImpl theGeoIp = new GeoIpConfigImpl();

    private final HooksConfigImpl theHooks = new HooksConfigImpl();

    private final ManagementConfigImpl theManagement = new ManagementConfigImpl();

    private final SecurityConfigImpl theSecurity = new SecurityConfigImpl();

    private final UserLibrariesConfigImpl theUserLibraries = new UserLibrariesConfigImpl();

    private final MimesConfigImpl theMimes = new MimesConfigImpl();

    private final StatisticsConfigImpl theStatistics = new StatisticsConfigImpl();

    private final ReplicationConfigImpl theReplication;

    private final LoggingConfigImpl theLogging;

    private final SelectorThreadPoolsConfigImpl theSelectorThreadConfigPools = new SelectorThreadPoolsConfigImpl();

    private final FanOutConfigImpl theFanOut;

    private final QueuesConfigImpl theQueues = new QueuesConfigImpl();

    private final PersistenceConfigImpl thePersistence = new PersistenceConfigImpl();

    private final JournalConfigImpl theJournal = new JournalConfigImpl();

    /**
     * Random per instance, so each construction gives a different server UUID.
     */
    private final UUID theServerUUID;

    public ServerConfigImpl() {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            theServerName = addr.getHostName();
        } catch (UnknownHostException e) {
            theServerName = "DiffusionServer";
        }
        theReplication = new ReplicationConfigImpl();
        // Logging and fan-out configs receive this object, so they are built inside the
        // constructor rather than as field initialisers.
        theLogging = new LoggingConfigImpl(this);
        theFanOut = new FanOutConfigImpl(this);
        theServerUUID = UUID.randomUUID();
    }

    /**
     * Each connector and web server is stored by addConnector or addWebServer as its Impl class,
     * so both casts hold for every map entry.
     */
    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        theTimeouts.setLocked(locked);
        theThreadPools.setLocked(locked);
        for (ConnectorConfig connector : theConnectors.values()) {
            ((ConnectorConfigImpl) connector).setLocked(locked);
        }
        for (WebServerConfig webServer : theWebServers.values()) {
            ((WebServerConfigImpl) webServer).setLocked(locked);
        }
        theGeoIp.setLocked(locked);
        theHooks.setLocked(locked);
        theManagement.setLocked(locked);
        theSecurity.setLocked(locked);
        theUserLibraries.setLocked(locked);
        theMimes.setLocked(locked);
        theStatistics.setLocked(locked);
        theLogging.setLocked(locked);
        theSelectorThreadConfigPools.setLocked(locked);
        theFanOut.setLocked(locked);
        theQueues.setLocked(locked);
        thePersistence.setLocked(locked);
        theJournal.setLocked(locked);
    }

    @Override
    public void setPersistenceDirectory(String path) throws ConfigException {
        failIfLocked();
        thePersistenceDirectory = path;
    }

    @Override
    public String getPersistenceDirectory() {
        return thePersistenceDirectory;
    }

    @Override
    public void setMaximumMessageSize(int maxMessageSize) throws ConfigException {
        // A call with the current value returns before the lock check, so repeating the existing
        // size never throws, even when locked.
        if (maxMessageSize == theMaxMessageSize) {
            return;
        }
        failIfLocked();
        // Example: 32 throws "too small", 64 is accepted.
        if (maxMessageSize < 64) {
            throw new ConfigException("Max message size is too small");
        }
        theMaxMessageSize = maxMessageSize;
    }

    @Override
    public int getMaximumMessageSize() {
        return theMaxMessageSize;
    }

    @Override
    public void setDefaultLogDirectory(String directory) throws ConfigException {
        failIfLocked();
        // checkAndTrim takes a label for its error message; the trimmed value is what gets stored.
        theDefaultLogDirectory = checkAndTrim("Default log directory", directory);
    }

    @Override
    public String getDefaultLogDirectory() {
        return theDefaultLogDirectory;
    }

    @Override
    public void setConsoleMonitoredLog(String path) throws ConfigException {
        failIfLocked();
        theConsoleMonitoredLog = checkAndTrim("Console monitored log", path);
    }

    @Override
    public String getConsoleMonitoredLog() {
        return theConsoleMonitoredLog;
    }

    @Override
    public TimeoutsConfig getTimeouts() {
        return theTimeouts;
    }

    @Override
    public ThreadsConfig getThreads() {
        return theThreadPools;
    }

    @Override
    public void setServerName(String name) throws ConfigException {
        failIfLocked();
        theServerName = checkAndTrim("Server name", name);
    }

    @Override
    public String getServerName() {
        return theServerName;
    }

    @Override
    public List<ConnectorConfig> getConnectors() {
        // Returns a copy in insertion order; changing the list does not add or remove connectors.
        return new ArrayList<>(theConnectors.values());
    }

    @Override
    public ConnectorConfig getConnector(String name) {
        return theConnectors.get(name);
    }

    @Override
    public ConnectorConfig addConnector(String name) throws ConfigException {
        failIfLocked();
        String connectorName = checkAndTrim("Connector name", name);
        ConnectorConfig connector = theConnectors.get(connectorName);
        if (connector != null) {
            throw new ConfigException("Connector " + name + " is already defined");
        }
        // The connector is given this config as its parent, unlike web servers, which only get
        // their name.
        connector = new ConnectorConfigImpl(this, connectorName);
        theConnectors.put(connectorName, connector);
        return connector;
    }

    @Override
    public MultiplexerConfig getMultiplexerConfiguration() {
        return theMultiplexer;
    }

    /**
     * Returns the removed connector, or null if no connector has that exact name.
     */
    public ConnectorConfig removeConnector(String connectorName) {
        return theConnectors.remove(connectorName);
    }

    /**
     * Returns the removed web server, or null if the name is absent.
     */
    public WebServerConfig removeWebServer(String webServerName) {
        return theWebServers.remove(webServerName);
    }

    @Override
    public List<WebServerConfig> getWebServers() {
        return new ArrayList<>(theWebServers.values());
    }

    @Override
    public WebServerConfig getWebServer(String webServerName) {
        return theWebServers.get(webServerName);
    }

    @Override
    public WebServerConfig addWebServer(String name) throws ConfigException {
        failIfLocked();
        String webServerName = checkAndTrim("Web Server name", name);
        WebServerConfig webServer = theWebServers.get(webServerName);
        if (webServer != null) {
            throw new ConfigException("Web Server " + name + " is already defined");
        }
        webServer = new WebServerConfigImpl(webServerName);
        theWebServers.put(webServerName, webServer);
        return webServer;
    }

    @Override
    public SecurityConfigImpl getSecurity() {
        return theSecurity;
    }

    @Override
    public GeoIpConfig getGeoIp() {
        return theGeoIp;
    }

    @Override
    public UserLibrariesConfig getUserLibraries() {
        return theUserLibraries;
    }

    @Override
    public HooksConfig getHooks() {
        return theHooks;
    }

    @Override
    public ManagementConfig getManagement() {
        return theManagement;
    }

    @Override
    public MimesConfig getMimes() {
        return theMimes;
    }

    @Override
    public StatisticsConfig getStatistics() {
        return theStatistics;
    }

    @Override
    public ReplicationConfigImpl getReplication() {
        return theReplication;
    }

    @Override
    public LoggingConfig getLogging() {
        return theLogging;
    }

    @Override
    public SelectorThreadPoolsConfigImpl getSelectorThreadPools() {
        return theSelectorThreadConfigPools;
    }

    @Override
    public FanOutConfig getFanOut() {
        return theFanOut;
    }

    @Override
    public QueuesConfig getQueues() {
        return theQueues;
    }

    @Override
    public PersistenceConfig getPersistence() {
        return thePersistence;
    }

    @Override
    public JournalConfig getJournal() {
        return theJournal;
    }

    /**
     * Order matters: queues come first so LargeQueue can exist before
     * addDefaultHighVolumeConnector looks it up, and connectors come before the multiplexer cap
     * and service-thread check.
     */
    public void validate(LicenceQuery licenceQuery) throws ConfigException {

        validateQueues();
        validateThreadPools();
        validateConnectors();

        // Validate against licence restrictions
        if (licenceQuery.isCPULimitExceeded()) {
            // Only runs when the licence reports the CPU limit is exceeded; otherwise the
            // multiplexer size is left as configured.
            licenceConstrainMultiplexers(licenceQuery.getCpuCores());
        }

        // Setting the system property diffusion.disable_service_threads_warning to true skips only
        // the thread-count warning.
        if (!ConfigurationUtils.getBooleanSystemProperty("diffusion.disable_service_threads_warning")) {
            validateServiceThreads();
        }

    }

    @Override
    public UUID getServerUUID() {
        return theServerUUID;
    }

    /**
     * Ensures queues exist and a default queue is set. When none are configured it adds
     * DefaultQueue (depth 1000, made default) and LargeQueue (depth 100000).
     */
    private void validateQueues() throws ConfigException {


        QueuesConfig queues = getQueues();
        if (queues.getQueues().isEmpty()) {
            LOG.warn("QUEUES_CONFIGURING_DEFAULT_QUEUE", "DefaultQueue");
            queues.addQueue("DefaultQueue").setMaximumDepth(1000);
            queues.setDefaultQueue("DefaultQueue");

            LOG.warn("QUEUES_CONFIGURING_DEFAULT_QUEUE", "LargeQueue");
            queues.addQueue("LargeQueue").setMaximumDepth(100000);
        }

        // Safe to index 0 here because the block above guarantees at least one queue.
        String firstQueueName = queues.getQueues().get(0).getName();
        String defaultQueueName = queues.getDefaultQueue();
        // No default named: the first queue becomes default, e.g. queues [A, B] with no default
        // give default A.
        if (defaultQueueName == null) {
            LOG.warn("QUEUES_NO_DEFAULT_QUEUE_DEFINITION", firstQueueName);
            queues.setDefaultQueue(firstQueueName);
            defaultQueueName = firstQueueName;
        }

        QueueConfig defaultQueue = queues.getQueue(defaultQueueName);
        // Default named but undefined: falls back to the first queue, e.g. default "X" with queues
        // [A, B] becomes A.
        if (defaultQueue == null) {
            LOG.warn("QUEUES_NO_DEFAULT_QUEUE_CONFIGURATION", defaultQueueName, firstQueueName);
            queues.setDefaultQueue(firstQueueName);
        }

    }

    /**
     * When no pools exist, adds InboundThreadPool with size 6 and queue size 100000. If no inbound
     * pool is named, the first pool (or the new one) is used.
     */
    private void validateThreadPools() throws ConfigException {
        ThreadsConfig threadPools = getThreads();
        List<ThreadPoolConfig> pools = threadPools.getPools();
        String poolName;
        if (pools.isEmpty()) {
            poolName = "InboundThreadPool";
            ThreadPoolConfig threadPool = threadPools.addPool(poolName);
            threadPool.setSize(6);
            threadPool.setQueueSize(100000);
            LOG.warn("DIFFUSION_CREATING_DEFAULT_THREADPOOL", poolName);
        } else {
            // Existing pools: only the first one's name is used, as the inbound fallback.
            poolName = pools.get(0).getName();
        }
        String inboundPoolName = threadPools.getInboundPool();
        if (inboundPoolName == null) {
            LOG.warn("DIFFUSION_NO_INBOUND_THREADPOOL", poolName);
            threadPools.setInboundPool(poolName);
        }
    }

    /**
     * Constrain multiplexers to licensed cores.
     * @throws ConfigException If an error occurs while updating the config
     */
    private void licenceConstrainMultiplexers(int licensedCores) throws ConfigException {
        // getMultiplexerConfiguration returns theMultiplexer, so this reads the same object that
        // is resized below.
        final int multiplexers = getMultiplexerConfiguration().getSize();

        // Takes the smaller value: 8 multiplexers with 4 licensed cores gives 4; 2 multiplexers
        // with 4 cores stays 2.
        final int size = multiplexers <= licensedCores ? multiplexers : licensedCores;

        theMultiplexer.setSize(size);
    }

    /**
     * With no connectors, creates or reuses a web server and adds a client and a high-volume
     * connector bound to it. With connectors, only fixes selector thread pool references.
     */
    private void validateConnectors() throws ConfigException {
        List<ConnectorConfig> connectors = getConnectors();
        if (connectors.isEmpty()) {
            LOG.warn("DIFFUSION_CREATING_DEFAULT_CONNECTOR", 8080, 8090);
            String webServerName = validateWebServer();
            addDefaultClientConnector(webServerName);
            addDefaultHighVolumeConnector(webServerName);
        } else {
            SelectorThreadPoolsConfig selectorThreadPools = getSelectorThreadPools();
            for (ConnectorConfig connector : connectors) {
                String selectorThreadPool = connector.getSelectorThreadPoolDefinition();
                // A null pool name is left alone; only a name with no matching pool is replaced by
                // the default pool, after a warning.
                if (selectorThreadPool != null && selectorThreadPools.getPool(selectorThreadPool) == null) {
                    String connectorName = connector.getName();
                    LOG.warn(
                        "DIFFUSION_CONNECTOR_SELECTOR_THREAD_POOL_NOT_FOUND",
                        selectorThreadPool,
                        connectorName);
                    connector.setSelectorThreadPoolDefinition(selectorThreadPools.getDefaultPool());
                }
            }
        }
    }

    /**
     * Counts multiplexer threads plus selector threads against available processors, e.g. 4
     * multiplexers and 4 selectors on 6 cores warn, because 8 > 6. It only logs and changes
     * nothing.
     */
    private void validateServiceThreads() {
        int cores = Runtime.getRuntime().availableProcessors();

        int multiplexers = getMultiplexerConfiguration().getSize();
        int selectors = getSelectorThreadPools().getSelectorThreadCount();

        if (multiplexers + selectors > cores) {
            LOG.warn(
                "DIFFUSION_TOO_MANY_SERVICE_THREADS",
                multiplexers,
                selectors,
                cores);
        }
    }

    /**
     * Returns the first configured web server's name, or builds one named "default" and returns
     * that.
     */
    private String validateWebServer() throws ConfigException {
        List<WebServerConfig> webServers = getWebServers();
        if (webServers.isEmpty()) {
            String name = "default";
            WebServerConfig config = addWebServer(name);
            // The default client service has debug on and a CORS origin pattern of ".*", which
            // matches any origin.
            ClientServiceConfig clientService = config.setClientService("client");
            clientService.setDebug(true);
            clientService.setCORSOrigin(".*");
            // Adds an HTTP service handling request paths that match "^/rest/.*".
            config.addHTTPService("prometheus-service",
                "com.dortaria.diffusion.service.PrometheusService", "^/rest/.*");
            LOG.warn("DIFFUSION_CREATING_DEFAULT_WEBSERVER", name);
            return name;
        } else {
            return webServers.get(0).getName();
        }
    }

    /**
     * Only called when the connector map is empty, so addConnector cannot hit a duplicate name
     * here.
     */
    private void addDefaultClientConnector(String webServerName) throws ConfigException {
        ConnectorConfig config = addConnector("Client Connector");
        config.setWebServer(webServerName);
        // Same ping frequency, 90000, as the high-volume connector.
        config.setSystemPingFrequency(90000);
    }

    /**
     * Port 8090 with a larger queue and socket buffers than the client connector.
     */
    private void addDefaultHighVolumeConnector(String webServerName) throws ConfigException {
        ConnectorConfig config = addConnector("High Volume Connector");
        config.setPort(8090);

        QueuesConfig queues = getQueues();
        QueueConfig queue = queues.getQueue("LargeQueue");
        // Covers configs whose user-defined queues lack LargeQueue, since validateQueues only adds
        // it when no queues exist at all.
        if (queue == null) {
            queues.addQueue("LargeQueue").setMaximumDepth(100000);
        }
        config.setQueueDefinition("LargeQueue");

        SocketConditioningConfig sockets = config.getSocketConditioning();
        // 1024 * 1024 = 1048576 for both input and output buffers.
        sockets.setInputBufferSize(1024 * 1024);
        sockets.setOutputBufferSize(1024 * 1024);

        config.setWebServer(webServerName);
        config.setSystemPingFrequency(90000);
        // Sets the reconnect recovery buffer size to 10000.
        config.getReconnect().setRecoveryBufferSize(10000);
    }

}
