/*
 * Copies the server section of the XML configuration onto a ServerConfigImpl. configure asks the
 * loader for Server.xml and parses it into a Server object. If that resource is missing, it logs
 * at debug level and leaves serverConfig unchanged. Otherwise it runs a fixed sequence of static
 * helpers, each reading one part of Server and writing into the matching sub-configuration of
 * serverConfig; most optional values are written only when non-null, so existing defaults stay.
 * Fan-out timeouts held as Long are range-checked before narrowing to int, and authentication
 * handler elements become config objects, two of them built from the nested classes at the end.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.AuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ControlAuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.FanOutConfig;
import com.dortaria.diffusion.api.config.FanOutConnectionConfig;
import com.dortaria.diffusion.api.config.GeoIpConfig;
import com.dortaria.diffusion.api.config.HooksConfig;
import com.dortaria.diffusion.api.config.JournalConfig;
import com.dortaria.diffusion.api.config.KeyStoreConfig;
import com.dortaria.diffusion.api.config.ManagementConfig;
import com.dortaria.diffusion.api.config.MultiplexerConfig;
import com.dortaria.diffusion.api.config.PersistenceConfig;
import com.dortaria.diffusion.api.config.QueueConfig;
import com.dortaria.diffusion.api.config.QueuesConfig;
import com.dortaria.diffusion.api.config.SecurityConfig;
import com.dortaria.diffusion.api.config.SelectorThreadPoolsConfig;
import com.dortaria.diffusion.api.config.ServerAuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.ThreadsConfig;
import com.dortaria.diffusion.api.config.TimeoutsConfig;
import com.dortaria.diffusion.api.config.UserLibrariesConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.config.SystemAuthenticationHandlerConfigImpl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.xmlproperties.MissingResourceException;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.connectors.KeyStoreDefinition;
import com.dortaria.diffusion.xmlproperties.server.AuthenticationHandlers;
import com.dortaria.diffusion.xmlproperties.server.ClientQueues;
import com.dortaria.diffusion.xmlproperties.server.ConnectionTimeouts;
import com.dortaria.diffusion.xmlproperties.server.ControlAuthenticationHandler;
import com.dortaria.diffusion.xmlproperties.server.Fanout;
import com.dortaria.diffusion.xmlproperties.server.FanoutConnection;
import com.dortaria.diffusion.xmlproperties.server.FanoutLink;
import com.dortaria.diffusion.xmlproperties.server.GeoIp;
import com.dortaria.diffusion.xmlproperties.server.Hooks;
import com.dortaria.diffusion.xmlproperties.server.Journal;
import com.dortaria.diffusion.xmlproperties.server.Management;
import com.dortaria.diffusion.xmlproperties.server.Multiplexer;
import com.dortaria.diffusion.xmlproperties.server.Persistence;
import com.dortaria.diffusion.xmlproperties.server.QueueDefinition;
import com.dortaria.diffusion.xmlproperties.server.Security;
import com.dortaria.diffusion.xmlproperties.server.SelectorThreadPoolDefinition;
import com.dortaria.diffusion.xmlproperties.server.SelectorThreadPools;
import com.dortaria.diffusion.xmlproperties.server.Server;
import com.dortaria.diffusion.xmlproperties.server.ServerAuthenticationHandler;
import com.dortaria.diffusion.xmlproperties.server.SystemAuthenticationHandler;
import com.dortaria.diffusion.xmlproperties.server.ThreadPoolDefinition;
import com.dortaria.diffusion.xmlproperties.server.ThreadPools;
import com.dortaria.diffusion.xmlproperties.server.UsrLib;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Holds no state besides the logger; every helper is static and receives serverConfig and the
 * parsed Server, so one instance can be reused for any number of loads.
 */
@Immutable
final class ApplyServerConfiguration implements ApplyConfiguration.Configurator {

    /**
     * The static fan-out helpers cannot read this instance field, so configure passes it to them
     * explicitly.
     */
    private final Logger log = I18nLogger.getLogger(ApplyServerConfiguration.class);

    /**
     * Sections are applied in the order listed; a ConfigException from any helper stops the
     * sequence, leaving the sections before it already written into serverConfig and the rest
     * untouched.
     */
    @Override
    public void configure(
            XmlConfigurationLoader loader,
            ServerConfigImpl serverConfig) throws ConfigException {
        final Server server;
        try {
            // The schema type tells the loader how to validate and bind the XML into a Server; a
            // MissingResourceException here means no Server.xml was available.
            server = loader.create(Server.class, KnownConfigurationTypes.SERVER, "Server.xml");
        }
        catch (MissingResourceException e) {
            // A missing server file is not treated as an error: the message is logged only at
            // debug level.
            log.debug(e.getMessage());
            // Returning here leaves every server setting at whatever serverConfig already held.
            return;
        }
        configureServerName(serverConfig, server);
        configureMaxMessageSize(serverConfig, server);
        configurePersistenceDirectory(serverConfig, server);
        configureGeoIp(serverConfig, server);
        configureHooks(serverConfig, server);
        configureQueues(serverConfig, server);
        configureSecurity(serverConfig, server);
        configureThreadPools(serverConfig, server);
        configureTimeouts(serverConfig, server);
        configureUserLibraries(serverConfig, server);
        configureMultiplexer(serverConfig, server);
        configureSelectors(serverConfig, server);
        configureFanOut(log, serverConfig, server);
        configurePersistence(serverConfig, server);
        configureLogs(serverConfig, server);
        configureJournal(serverConfig, server);
        configureManagement(serverConfig, server);
    }

    private static void configureServerName(
            ServerConfigImpl serverConfig, Server server) throws ConfigException {
        final String serverName = server.getServerName();
        // Both null and the empty string are skipped, so an empty server-name element cannot
        // overwrite an existing name.
        if (serverName != null && !serverName.isEmpty()) {
            serverConfig.setServerName(serverName);
        }
    }

    private static void configureMaxMessageSize(
            ServerConfigImpl serverConfig, Server server) throws ConfigException {
        // The system property is looked up by name, with the XML value passed alongside it;
        // whatever Integer comes back is applied only when it is not null.
        final Integer maxMessageSize = ConfigurationUtils.getIntegerSystemProperty("diffusion.max.message.size",
                server.getMaxMessageSize());
        if (maxMessageSize != null) {
            serverConfig.setMaximumMessageSize(maxMessageSize);
        }
    }

    private static void configurePersistenceDirectory(
            ServerConfigImpl serverConfig, Server server) throws ConfigException {
        final String dirPath = server.getPersistenceDirectory();
        // Only null is skipped here, unlike the server name, so an empty directory string is
        // passed on to the setter.
        if (dirPath != null) {
            serverConfig.setPersistenceDirectory(dirPath);
        }
    }

    private static void configureGeoIp(
            ServerConfigImpl serverConfig, Server server) throws ConfigException {
        final GeoIp geoIp = server.getGeoIp();

        if (geoIp != null) {
            final GeoIpConfig config = serverConfig.getGeoIp();
            // Once the geo-ip element is present, its enabled flag is always written, even when no
            // file name is given; the file name is then optional.
            config.setEnabled(geoIp.isEnabled());
            final String fileName = geoIp.getFileName();
            if (fileName != null) {
                config.setFileName(fileName);
            }
        }
    }

    private static void configureHooks(
            ServerConfigImpl serverConfig, Server server) throws ConfigException {
        final Hooks hooks = server.getHooks();
        if (hooks != null) {
            final HooksConfig config = serverConfig.getHooks();
            final String startupHook = hooks.getStartupHook();
            if (startupHook != null) {
                config.setStartupHook(startupHook);
            }
            final String shutdownHook = hooks.getShutdownHook();
            if (shutdownHook != null) {
                config.setShutdownHook(shutdownHook);
            }
        }
    }

    private static void configureQueues(
            ServerConfigImpl serverConfig, Server server) throws ConfigException {
        final ClientQueues xmlQueues = server.getClientQueues();
        final QueuesConfig queuesConfig = serverConfig.getQueues();
        // Each queue definition is registered through configureQueue before the default queue name
        // is assigned below.
        for (final QueueDefinition xmlQueue : xmlQueues.getQueueDefinitions()) {
            configureQueue(queuesConfig, xmlQueue);
        }
        final String queueDefinition = xmlQueues.getDefaultQueueDefinition();
        // The default queue name is passed exactly as read from the XML, without the null check
        // most other settings here use.
        queuesConfig.setDefaultQueue(queueDefinition);
    }

    private static void configureQueue(
            final QueuesConfig queuesConfig,
            final QueueDefinition xmlQueue) throws ConfigException {
        // addQueue creates the entry under the definition's name and returns its config;
        // conflation, maximum depth and maximum bytes come back as primitives and are always
        // written, while the two Integer thresholds are written only when present.
        final QueueConfig config = queuesConfig.addQueue(xmlQueue.getName());
        final boolean isConflates = xmlQueue.isConflates();
        config.setConflates(isConflates);
        final Integer lowerThreshold = xmlQueue.getLowerThreshold();
        if (lowerThreshold != null) {
            config.setLowerThreshold(lowerThreshold);
        }
        final int maximumDepth = xmlQueue.getMaxDepth();
        config.setMaximumDepth(maximumDepth);
        final long maximumBytes = xmlQueue.getMaxBytes();
        config.setMaximumBytes(maximumBytes);
        final Integer upperThreshold = xmlQueue.getUpperThreshold();
        if (upperThreshold != null) {
            config.setUpperThreshold(upperThreshold);
        }
    }

    private static void configureSecurity(
            ServerConfigImpl serverConfig, Server server) throws ConfigException {
        final Security security = server.getSecurity();
        if (security != null) {
            final SecurityConfig config = serverConfig.getSecurity();
            final AuthenticationHandlers authenticationHandlers = security.getAuthenticationHandlers();
            if (authenticationHandlers != null) {
                // The XML binds the three handler kinds into one mixed list in document order; the
                // loop keeps that order in the resulting handler list.
                final List<Object> xmlHandlers = authenticationHandlers.getAuthenticationHandlersAndControlAuthenticationHandlersAndSystemAuthenticationHandlers();
                final List<AuthenticationHandlerConfig> handlers = new ArrayList<>(xmlHandlers.size());
                for (Object handler : xmlHandlers) {
                    // The handler kind is chosen by element type: a control handler keeps its
                    // handler name and a server handler keeps its class name; any other element is
                    // treated as a system handler, and the assert states that only these three
                    // types are expected.
                    if (handler instanceof ControlAuthenticationHandler) {
                        handlers.add(new ControlAuthenticationHandlerConfigImpl(((ControlAuthenticationHandler) handler).getHandlerName()));
                    }
                    else if (handler instanceof ServerAuthenticationHandler) {
                        handlers.add(new ServerAuthenticationHandlerConfigImpl(((ServerAuthenticationHandler) handler).getClazz()));
                    }
                    else {
                        assert handler instanceof SystemAuthenticationHandler;
                        handlers.add(new SystemAuthenticationHandlerConfigImpl(((SystemAuthenticationHandler) handler).getHashScheme()));
                    }
                }
                // Set only when the authentication-handlers element exists; if that element has no
                // children, an empty list is set.
                config.setAuthenticationHandlers(handlers);
            }
        }
    }

    private static void configureThreadPools(
            ServerConfigImpl serverConfig, Server server) throws ConfigException {
        final ThreadPools threadPools = server.getThreadPools();
        if (threadPools != null) {
            final ThreadsConfig config = serverConfig.getThreads();
            // Each named pool is added before the inbound pool name is set, so the name is applied
            // after the pools from the same element.
            for (ThreadPoolDefinition pool : threadPools.getThreadPoolDefinitions()) {
                configureThreadPool(pool, config);
            }
            final String inbound = threadPools.getInbound();
            if (inbound != null) {
                config.setInboundPool(inbound);
            }
            // The background pool size is separate from the named pools and is written only when
            // the attribute is present.
            final Integer backgroundPoolSize = threadPools.getBackgroundThreadSize();
            if (backgroundPoolSize != null) {
                config.setBackgroundPoolSize(backgroundPoolSize);
            }
        }
    }

    private static void configureThreadPool(
            ThreadPoolDefinition threadPool,
            ThreadsConfig poolsConfig) throws ConfigException {
        // addPool registers the pool under its name and returns its config; size and queue size
        // are optional and left at their defaults when absent.
        final ThreadPoolConfig config = poolsConfig.addPool(threadPool.getName());
        final Integer size = threadPool.getSize();
        if (size != null) {
            config.setSize(size);
        }
        final Integer queueSize = threadPool.getQueueSize();
        if (queueSize != null) {
            config.setQueueSize(queueSize);
        }
    }

    private static void configureTimeouts(
            ServerConfigImpl serverConfig, Server server) throws ConfigException {
        final ConnectionTimeouts xmlTimeouts = server.getConnectionTimeouts();
        if (xmlTimeouts != null) {
            final TimeoutsConfig config = serverConfig.getTimeouts();
            // Both timeouts stay Long and are passed on unchanged, with no narrowing to int as the
            // fan-out settings need.
            final Long connectionTimeout = xmlTimeouts.getConnectionTimeout();
            if (connectionTimeout != null) {
                config.setConnectionTimeout(connectionTimeout);
            }
            final Long writeTimeout = xmlTimeouts.getWriteTimeout();
            if (writeTimeout != null) {
                config.setWriteTimeout(writeTimeout);
            }
        }

    }

    private static void configureUserLibraries(
            ServerConfigImpl serverConfig, Server server) throws ConfigException {
        final UsrLib xmlConfig = server.getUsrLib();
        if (xmlConfig != null) {
            final UserLibrariesConfig config = serverConfig.getUserLibraries();
            // Directories are appended one by one in document order.
            for (String directory : xmlConfig.getDirectories()) {
                config.addDirectory(directory);
            }
        }
    }

    private static void configureMultiplexer(
            ServerConfigImpl serverConfig, Server server) throws ConfigException {
        final Multiplexer xmlConfig = server.getMultiplexer();
        if (xmlConfig != null) {
            final MultiplexerConfig config = serverConfig.getMultiplexerConfiguration();
            // Each of the four multiplexer settings is independent and written only when its value
            // is present.
            final Integer size = xmlConfig.getSize();
            if (size != null) {
                config.setSize(size);
            }
            final Long latencyWarning = xmlConfig.getLatencyWarning();
            if (latencyWarning != null) {
                config.setLatencyWarning(latencyWarning);
            }
            final Long monitorPeriod = xmlConfig.getMonitorPeriod();
            if (monitorPeriod != null) {
                config.setMonitorPeriod(monitorPeriod);
            }
            final Integer maxEventQueueSize = xmlConfig.getMaxEventQueueSize();
            if (maxEventQueueSize != null) {
                config.setMaximumEventQueueSize(maxEventQueueSize);
            }
        }
    }

    private static void configureSelectors(
            ServerConfigImpl serverConfig, Server server) throws ConfigException {
        final SelectorThreadPools selectorThreads = server.getSelectorThreadPools();
        if (selectorThreads != null) {
            final SelectorThreadPoolsConfig selectorConfig = serverConfig.getSelectorThreadPools();
            for (SelectorThreadPoolDefinition poolDefinition : selectorThreads.getSelectorThreadPoolDefinitions()) {
                // Each selector pool is added with its name and size exactly as read, before the
                // default pool name is chosen.
                selectorConfig.addPool(poolDefinition.getName(), poolDefinition.getSize());
            }
            // The default selector pool name is optional; when absent, the configuration keeps its
            // own default.
            final String defaultPoolName = selectorThreads.getDefault();
            if (defaultPoolName != null) {
                selectorConfig.setDefaultSelectorThreadPool(defaultPoolName);
            }
        }
    }

    private static void configureFanOut(Logger log, ServerConfigImpl serverConfig, Server server) throws ConfigException {
        final Fanout fanout = server.getFanout();
        if (fanout != null) {
            // The fan-out element is still applied in full after the deprecation warning, which
            // names the element and the file section it came from.
            log.warn("XMLPROPERTIES_DEPRECATED_ELEMENT", "server.fanout", "Server");
            final FanOutConfig config = serverConfig.getFanOut();
            for (FanoutConnection connection : fanout.getConnections()) {
                configureFanOutConnection(log, config, connection);
            }
        }
    }

    private static void configureFanOutConnection(
            Logger log,
            FanOutConfig config,
            FanoutConnection connection) throws ConfigException {
        final String url = connection.getUrl();
        String connectionName = connection.getName();
        // A null or blank connection name falls back to the URL. For example, a connection with
        // URL u and name "  " is registered as u, and a warning carrying u is logged.
        if (connectionName == null || ApplyConnectorsConfiguration.isBlank(connectionName)) {
            log.warn("FANOUT_CONFIGURATION_CONNECTION_NOT_NAMED", url);
            connectionName = url;
        }
        // addConnection returns the connection's config, which the four helpers then fill in; it
        // must exist first because configureFanoutLinks reads its name for warnings.
        final FanOutConnectionConfig connectionConfig = config.addConnection(connectionName, url);
        configureFanOutConnectionOptions(connection, connectionConfig);
        configureFanOutConnectionNetworkOptions(connection, connectionConfig);
        configureFanOutConnectionRecovery(connection, connectionConfig);
        configureFanoutLinks(log, connection, connectionConfig);
    }

    private static void configureFanOutConnectionRecovery(
            FanoutConnection connection,
            FanOutConnectionConfig connectionConfig) throws ConfigException {
        final Long retryDelay = connection.getRetryDelay();
        if (retryDelay != null) {
            // The setter takes an int, so longer values are rejected here. For example, 3000000000
            // is above Integer.MAX_VALUE (2147483647) and throws a ConfigException.
            if (retryDelay > Integer.MAX_VALUE) {
                throw new ConfigException("Invalid retry delay");
            }
            // After the upper-bound check, the value is unboxed and narrowed to int.
            connectionConfig.setRetryDelay((int) retryDelay.longValue());
        }
        // The maximum queue size is already an Integer and is passed on without a range check.
        final Integer maximumQueueSize = connection.getMaximumQueueSize();
        if (maximumQueueSize != null) {
            connectionConfig.setMaximumQueueSize(maximumQueueSize);
        }
        final Long reconnectTimeout = connection.getReconnectTimeout();
        if (reconnectTimeout != null) {
            // This uses the same upper-bound check as the retry delay, so a reconnect timeout
            // above Integer.MAX_VALUE stops configuration with a ConfigException.
            if (reconnectTimeout > Integer.MAX_VALUE) {
                throw new ConfigException("Invalid reconnect timeout");
            }
            connectionConfig.setReconnectTimeout((int) reconnectTimeout.longValue());
        }
        final Integer recoveryBufferSize = connection.getRecoveryBufferSize();
        if (recoveryBufferSize != null) {
            connectionConfig.setRecoveryBufferSize(recoveryBufferSize);
        }
    }

    private static void configureFanOutConnectionOptions(
            FanoutConnection connection,
            FanOutConnectionConfig connectionConfig) throws ConfigException {
        // The principal and password are each optional and are copied independently, so either may
        // be set without the other.
        final String principal = connection.getPrincipal();
        if (principal != null) {
            connectionConfig.setPrincipal(principal);
        }
        final String password = connection.getPassword();
        if (password != null) {
            connectionConfig.setPassword(password);
        }
    }

    private static void configureFanOutConnectionNetworkOptions(
            FanoutConnection connection,
            FanOutConnectionConfig connectionConfig) throws ConfigException {
        final Long connectionTimeout = connection.getConnectionTimeout();
        if (connectionTimeout != null) {
            // Like the recovery settings, each Long timeout is checked against Integer.MAX_VALUE
            // before it is narrowed to the int the setter accepts.
            if (connectionTimeout > Integer.MAX_VALUE) {
                throw new ConfigException("Invalid connection timeout");
            }
            connectionConfig.setConnectionTimeout((int) connectionTimeout.longValue());
        }
        final Long writeTimeout = connection.getWriteTimeout();
        if (writeTimeout != null) {
            if (writeTimeout > Integer.MAX_VALUE) {
                throw new ConfigException("Invalid write timeout");
            }
            connectionConfig.setWriteTimeout((int) writeTimeout.longValue());
        }
        // Buffer sizes are bound as Integer and need no narrowing; each is written only when
        // present.
        final Integer inputBufferSize = connection.getInputBufferSize();
        if (inputBufferSize != null) {
            connectionConfig.setInputBufferSize(inputBufferSize);
        }
        final Integer outputBufferSize = connection.getOutputBufferSize();
        if (outputBufferSize != null) {
            connectionConfig.setOutputBufferSize(outputBufferSize);
        }
    }

    private static void configureFanoutLinks(
            Logger log,
            FanoutConnection connection,
            FanOutConnectionConfig connectionConfig) throws ConfigException {
        for (FanoutLink link : connection.getLinks()) {
            final String selector = link.getSelector();
            String linkName = link.getName();
            // An unnamed link takes its selector as its name. For example, a link with selector s
            // and no name is added as s, and the warning reports the connection's name and s.
            if (linkName == null  || ApplyConnectorsConfiguration.isBlank(linkName)) {
                final String configuredConnectorName = connectionConfig.getName();
                log.warn("FANOUT_CONFIGURATION_LINK_NOT_NAMED", configuredConnectorName, selector);
                linkName = selector;
            }
            // The selector is read again here and matches the value captured above, so the link
            // maps its name to that selector.
            connectionConfig.addLink(linkName, link.getSelector());
        }
    }

    private static void configurePersistence(
            ServerConfigImpl serverConfig, Server server) throws ConfigException {
        final Persistence persistence = server.getPersistence();
        // Without a persistence element there is nothing to apply, and the persistence settings
        // keep their current values.
        if (persistence == null) {
            return;
        }
        final PersistenceConfig config = serverConfig.getPersistence();
        // Only the enabled flag is taken from the persistence element.
        config.setEnabled(persistence.isEnabled());
    }

    private static void configureLogs(
            ServerConfigImpl serverConfig, Server server) throws ConfigException {
        // The default log directory and the console-monitored log are independent optional values,
        // each written only when non-null.
        final String defaultLogDirectory = server.getDefaultLogDirectory();
        if (defaultLogDirectory != null) {
            serverConfig.setDefaultLogDirectory(defaultLogDirectory);
        }
        final String consoleMonitoredLog = server.getConsoleMonitoredLog();
        if (consoleMonitoredLog != null) {
            serverConfig.setConsoleMonitoredLog(consoleMonitoredLog);
        }
    }

    private static void configureJournal(
            ServerConfigImpl serverConfig, Server server) throws ConfigException {
        final Journal journal = server.getJournal();
        if (journal != null) {
            final JournalConfig config = serverConfig.getJournal();
            // Whenever the journal element is present, the journaler enabled flag is always
            // written.
            config.setJournalerEnabled(journal.isEnabled());
            // Without session-property elements the configuration keeps its default list.
            if (!journal.getSessionProperties().isEmpty()) {
                config.setJournalSessionProperties(journal.getSessionProperties());
            }
        }
    }

    private static void configureManagement(
            ServerConfigImpl serverConfig, Server server) throws ConfigException {
        final Management management = server.getManagement();
        if (management != null) {
            final ManagementConfig config = serverConfig.getManagement();
            config.setEnabled(management.isEnabled());
            // Host and both ports are optional; each getter is read once for the null test and
            // again for the value.
            if (management.getHost() != null) {
                config.setHost(management.getHost());
            }
            if (management.getRegistryPort() != null) {
                config.setRegistryPort(management.getRegistryPort());
            }
            if (management.getConnectionPort() != null) {
                config.setConnectionPort(management.getConnectionPort());
            }
            final KeyStoreDefinition keyStore = management.getKeyStore();
            // The key store file and password are copied as read when the key-store element
            // exists, with no null checks on either value.
            if (keyStore != null) {
                final KeyStoreConfig keyStoreConfig = config.getKeystoreConfig();
                keyStoreConfig.setFile(keyStore.getFile());
                keyStoreConfig.setPassword(keyStore.getPassword());
            }
        }
    }

    /**
     * An immutable holder that returns the handler name taken from a
     * control-authentication-handler element; only configureSecurity creates instances.
     */
    private static final class ControlAuthenticationHandlerConfigImpl implements ControlAuthenticationHandlerConfig {
        private final String handlerName;

        ControlAuthenticationHandlerConfigImpl(String handlerName) {
            this.handlerName = handlerName;
        }

        @Override
        public String getHandlerName() {
            return handlerName;
        }
    }

    /**
     * An immutable holder that returns the class name read from a server-authentication-handler
     * element through getClazz; only configureSecurity creates instances.
     */
    private static final class ServerAuthenticationHandlerConfigImpl implements ServerAuthenticationHandlerConfig {
        private final String className;

        ServerAuthenticationHandlerConfigImpl(String className) {
            this.className = className;
        }

        @Override
        public String getClassName() {
            return className;
        }
    }
}
