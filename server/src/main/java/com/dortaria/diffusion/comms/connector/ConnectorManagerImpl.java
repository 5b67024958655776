/*
 * Creates and registers one connector for each configured connector when the server starts, then
 * starts each one once its configured start conditions are met. Each start condition is filtered
 * by the replication configuration, mapped to a readiness condition and merged into one future,
 * and completing that future starts the connector and notifies listeners. If a connector cannot be
 * created or started, the failure is logged by cause; for a required connector the server is shut
 * down and a FatalStartException is thrown. The name-to-connector map is shared state guarded by
 * its own monitor, and stop stops every connector registered in it.
 */
package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.Shutdown;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.clients.ConnectionValidator;
import com.dortaria.diffusion.clients.manager.ClientManager;
import com.dortaria.diffusion.clients.manager.ClusterPeerSessionManager;
import com.dortaria.diffusion.clients.manager.ReverseConnectionSessionManager;
import com.dortaria.diffusion.comms.connection.NetworkContextPool;
import com.dortaria.diffusion.comms.connector.ReadinessConditions.Condition;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.server.start.FatalStartException;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.Exceptions;
import com.dortaria.diffusion.webserver.WebServerManager;
import com.dortaria.repackaged.picocontainer.Startable;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class ConnectorManagerImpl implements ConnectorManager, Startable {
    private static final I18nLogger LOG = I18nLogger.getLogger(ConnectorManagerImpl.class);

    /**
     * The defined connectors.
     */
    @GuardedBy("connectors")
    private final Map<String, ConnectorImpl> connectors = new HashMap<>();

    /**
     * The server configuration.
     */
    private final ServerConfig serverConfig;

    /**
     * The client manager.
     */
    private final ClientManager clientManager;

    /**
     * The cluster peer session manager.
     */
    private final ClusterPeerSessionManager clusterPeerSessionManager;

    /**
     * The reverse connection session manager.
     */
    private final ReverseConnectionSessionManager reverseConnectionSessionManager;

    /**
     * The connection validator.
     */
    private final ConnectionValidator connectionValidator;

    /**
     * The server thread pools.
     */
    private final ServerThreadPools serverThreadPools;

    /**
     * The web server manager.
     */
    private final WebServerManager webServerManager;

    /**
     * The timeout supervisor.
     */
    private final TimeoutSupervisor timeoutSupervisor;

    /**
     * The bootstrap config.
     */
    private final BootstrapConfig bootstrapConfig;

    /**
     * The {@link ManagementService}.
     */
    private final ManagementService managementService;

    /**
     * The selector manager.
     */
    private final SelectorPoolManager selectorPoolManager;

    /**
     * Used to shut down the server when required.
     */
    private final Shutdown shutdown;

    /**
     * The keeper of the conditions.
     */
    private final ReadinessConditions readinessConditions;

    /**
     * Which kinds of replication apply, determining the relevant start conditions.
     */
    private final ConnectorStartConditionsReplicationConfiguration replicationConfiguration;

    /**
     * Callbacks called on connector state changes.
     */
    private final List<Listener> listeners;

    /**
     * Constructor without listeners.
     */
    public ConnectorManagerImpl(
        ServerConfig serverConfig,
        ClientManager clientManager,
        ClusterPeerSessionManager clusterPeerSessionManager,
        ReverseConnectionSessionManager reverseConnectionSessionManager,
        ConnectionValidator connectionValidator,
        WebServerManager webServerManager,
        ServerThreadPools serverThreadPools,
        TimeoutSupervisor timeoutSupervisor,
        BootstrapConfig bootstrapConfig,
        ManagementService managementService,
        SelectorPoolManager selectorPoolManager,
        Shutdown shutdown,
        ReadinessConditions readinessConditions,
        ConnectorStartConditionsReplicationConfiguration replicationConfiguration) {
        // Delegates with an empty listener list, so no start notifications are delivered.
        this(
            serverConfig,
            clientManager,
            clusterPeerSessionManager,
            reverseConnectionSessionManager,
            connectionValidator,
            webServerManager,
            serverThreadPools,
            timeoutSupervisor,
            bootstrapConfig,
            managementService,
            selectorPoolManager,
            shutdown,
            readinessConditions,
            replicationConfiguration,
            Collections.emptyList());
    }

    /**
     * Constructor with listeners.
     */
    public ConnectorManagerImpl(
        ServerConfig serverConfig,
        ClientManager clientManager,
        ClusterPeerSessionManager clusterPeerSessionManager,
        ReverseConnectionSessionManager reverseConnectionSessionManager,
        ConnectionValidator connectionValidator,
        WebServerManager webServerManager,
        ServerThreadPools serverThreadPools,
        TimeoutSupervisor timeoutSupervisor,
        BootstrapConfig bootstrapConfig,
        ManagementService managementService,
        SelectorPoolManager selectorPoolManager,
        Shutdown shutdown,
        ReadinessConditions readinessConditions,
        ConnectorStartConditionsReplicationConfiguration replicationConfiguration,
        List<Listener> listeners) {

        // Only stores references; no connector is created until start is called.
        this.serverConfig = serverConfig;
        this.clientManager = clientManager;
        this.clusterPeerSessionManager = clusterPeerSessionManager;
        this.reverseConnectionSessionManager = reverseConnectionSessionManager;
        this.connectionValidator = connectionValidator;
        this.serverThreadPools = serverThreadPools;
        this.webServerManager = webServerManager;
        this.bootstrapConfig = bootstrapConfig;
        this.managementService = managementService;
        this.shutdown = shutdown;
        this.replicationConfiguration = replicationConfiguration;
        this.listeners = listeners;
        this.timeoutSupervisor = timeoutSupervisor;
        this.selectorPoolManager = selectorPoolManager;
        this.readinessConditions = readinessConditions;
    }

    @Override
    public void start() {
        // Connectors load in configuration order; a FatalStartException from a required connector
        // leaves start at once, so later connectors are never loaded, while a failed optional
        // connector is skipped.
        for (ConnectorConfig connector : serverConfig.getConnectors()) {
            loadConnector(connector);
        }
    }

    @Override
    public Connector getConnector(String name) {
        // The lock guards against a concurrent put from loadConnector; an unknown name yields null
        // from the map.
        synchronized (connectors) {
            return connectors.get(name);
        }
    }

    @Override
    public void stop() {
        LOG.info("DIFFUSION_STOPPING_CONNECTORS");
        // Stops every registered connector, including any whose start conditions never completed.
        synchronized (connectors) {
            for (ConnectorImpl connector : connectors.values()) {
                connector.stop();
            }
        }
    }

    private void loadConnector(ConnectorConfig config) {
        // An APIException from selector pool creation surfaces as an IllegalStateException, which
        // is not caught below, so it escapes whether or not the connector is required.
        NetworkContextPool networkContexts = createNetworkContextPool(selectorPoolManager, config);
        String connectorName = config.getName();
        ConnectorImpl connector;
        try {
            connector = new ConnectorImpl(
                config,
                serverConfig.getTimeouts(),
                managementService,
                clientManager,
                clusterPeerSessionManager,
                reverseConnectionSessionManager,
                connectionValidator,
                webServerManager,
                bootstrapConfig,
                serverThreadPools.getBackgroundThreadPool(),
                timeoutSupervisor,
                createInboundThreadPool(config),
                networkContexts,
                this::isAwaitingClusterConfiguration);
        } catch (IOException ex) {
            // maybeShutdown throws for a required connector; otherwise the return leaves the
            // connector unregistered.
            maybeShutdown(config, ex);
            return;
        }
        // The connector is registered before its conditions complete, so getConnector returns it
        // while it is still waiting.
        synchronized (connectors) {
            connectors.put(connectorName, connector);
        }

        // With no applicable conditions the combined future is already complete, so the thenRun
        // below starts the connector synchronously on this thread.
        CompositeCondition condition = new CompositeCondition(config.getStartConditions());
        CompletableFuture<Void> conditionsFuture = condition.future();
        if (!conditionsFuture.isDone()) {
            LOG.info("CONNECTOR_AWAITING_CONDITIONS", connectorName, condition);
        }
        CompletableFuture<Void> startFuture =
            conditionsFuture.thenRun(() -> {
                String conditionsDescription = condition.toString();
                // An empty description means there were no conditions, so there is nothing to
                // report as satisfied.
                if (!conditionsDescription.isEmpty()) {
                    LOG.info("CONNECTOR_CONDITIONS_SATISFIED", connectorName, conditionsDescription);
                }
                // IOExceptions are handled inside start, but a FatalStartException thrown there
                // completes startFuture exceptionally rather than propagating.
                start(connector);
            });

        // Only a failure that happened synchronously above is visible here; join rethrows it
        // wrapped in a CompletionException.
        if (startFuture.isCompletedExceptionally()) {
            // If the future resulted in a failure, we're going to join on it to force an exception on this thread so
            // that the Diffusion server will abort.
            startFuture.join();
        }
    }

    /**
     * Are we awaiting restoration of the cluster configuration.
     *
     * @return {@code true} if we are awaiting cluster configuration
     */
    /* package */ boolean isAwaitingClusterConfiguration() {
        // Always false under NO_REPLICATION; otherwise true until the
        // cluster-configuration-restored condition's future is done.
        return replicationConfiguration != ConnectorStartConditionsReplicationConfiguration.NO_REPLICATION
            && !readinessConditions.clusterConfigurationRestored().future().isDone();

    }

    /**
     * Complete the starting of a {@link Connector} after its conditions are ready.
     */
    private void start(Connector connector) {
        // The config is read first so the failure path can name the connector and check whether it
        // is required.
        ConnectorConfig config = connector.getConfig();
        try {
            connector.start();
            // Listeners are called in list order and only after connector.start returns without
            // exception.
            listeners.forEach(l -> l.onStarted(connector));
        } catch (IOException ex) {
            maybeShutdown(config, ex);
        }
    }

    private void maybeShutdown(ConnectorConfig config, IOException ex) {
        String connectorName = config.getName();
        // The checks run in order: permission first, then bind failure, and only otherwise is the
        // exception itself logged.
        if (isPermissionException(ex)) {
            LOG.warn("COMMS_CONNECTOR_UNABLE_TO_START_PERMISSION_DENIED", connectorName);
        } else if (Exceptions.isBindException(ex)) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("COMMS_CONNECTOR_UNABLE_TO_START_BIND", connectorName, config.getPort());
            }
        } else {
            LOG.warn("COMMS_CONNECTOR_UNABLE_TO_START", connectorName, ex);
        }

        // For a connector that is not required, the warning above is the only consequence and the
        // method returns normally.
        if (config.isRequired()) {
            I18nLogger.Translation translation =
                I18nUtils.formatMessage("COMMS_CONNECTOR_UNABLE_TO_START_REQUIRED_CONNECTOR",
                    config.getName());
            LOG.error(translation);
            // Shutdown is requested first, then the same translated text is thrown with the
            // IOException as cause.
            shutdown.shutdown(translation.getText(), null);
            throw new FatalStartException(translation.getText(), ex);
        }
    }

    private ExecutionPool createInboundThreadPool(ConnectorConfig connectorConfig) {
        // A per-connector pool definition takes precedence over the server-wide inbound pool
        // setting.
        String poolDefinition = connectorConfig.getThreadPoolDefinition();
        if (poolDefinition != null) {
            return serverThreadPools.getInboundThreadPool(poolDefinition);
        }

        return serverThreadPools.getInboundThreadPool(serverConfig.getThreads().getInboundPool());
    }

    private static boolean isPermissionException(Exception ex) {
        // Walks the whole cause chain; the match is case-sensitive, so "Permission denied" counts
        // but "permission denied" does not.
        for (Throwable e = ex; e != null; e = e.getCause()) {
            String message = e.getLocalizedMessage();
            if (message != null && message.contains("Permission")) {
                return true;
            }
        }
        return false;
    }

    private static NetworkContextPool createNetworkContextPool(SelectorPoolManager manager, ConnectorConfig
        connectorConfig) {
        try {
            // A named selector pool is created on first use and shared afterwards; otherwise the
            // lazily created default pool is used.
            String selectorPool = connectorConfig.getSelectorThreadPoolDefinition();
            if (selectorPool != null) {
                return manager.createSelectorPool(selectorPool);
            } else {
                return manager.getDefaultPool();
            }
        } catch (APIException e) {
            // An APIException, raised when the named pool is not configured, is rethrown unchecked
            // with the connector name.
            throw new IllegalStateException("Unable to create unified selector pool for " +
                connectorConfig.getName(), e);
        }
    }

    /**
     * A single condition that completes when every one of the connector's applicable conditions
     * has completed, described by their descriptions joined together.
     */
    private class CompositeCondition implements Condition {
        private final CompletableFuture<Void> future;
        private final String description;

        CompositeCondition(List<ConnectorConfig.StartCondition> startConditions) {
            Condition[] conditions = startConditions.stream()
                .filter(c -> {
                    // NO_REPLICATION drops both cluster-configuration and replicated-topics
                    // conditions, CONFIGURATION_REPLICATION drops only replicated-topics, and any
                    // other value keeps all; for example, under NO_REPLICATION a list of
                    // cluster-configuration-restored and persisted-topics-restored keeps just the
                    // latter.
                    switch (replicationConfiguration) {
                        case NO_REPLICATION:
                            return c != ConnectorConfig.CLUSTER_CONFIGURATION_RESTORED_CONDITION
                                && c != ConnectorConfig.REPLICATED_TOPICS_RESTORED_CONDITION;
                        case CONFIGURATION_REPLICATION:
                            return c != ConnectorConfig.REPLICATED_TOPICS_RESTORED_CONDITION;
                        default:
                            return true;
                    }
                })
                .map(c -> {
                    // Parameterised conditions are recognised by type and carry their connection,
                    // link or name; the remaining conditions are matched by identity against the
                    // shared constants.
                    if (c instanceof ConnectorConfig.FanoutLinkReadyCondition) {
                        ConnectorConfig.FanoutLinkReadyCondition fc = (ConnectorConfig.FanoutLinkReadyCondition) c;
                        return readinessConditions.fanoutReady(fc.getConnection(), fc.getLink());
                    }
                    else if (c instanceof ConnectorConfig.RemoteTopicViewReadyCondition) {
                        ConnectorConfig.RemoteTopicViewReadyCondition rc =
                            (ConnectorConfig.RemoteTopicViewReadyCondition) c;
                        return readinessConditions.remoteTopicViewReady(rc.getName());
                    }
                    else if (c == ConnectorConfig.CLUSTER_CONFIGURATION_RESTORED_CONDITION) {
                        return readinessConditions.clusterConfigurationRestored();
                    }
                    else if (c == ConnectorConfig.REPLICATED_TOPICS_RESTORED_CONDITION) {
                        return readinessConditions.replicatedTopicsRestored();
                    }
                    else if (c == ConnectorConfig.PERSISTED_TOPICS_RESTORED_CONDITION) {
                        return readinessConditions.persistedTopicsRestored();
                    }
                    // An unrecognised condition escapes from the constructor and out of
                    // loadConnector, after the connector has already been registered.
                    throw new FatalStartException("Invalid start condition type " + c);
                })
                .toArray(Condition[]::new);

            // allOf completes when all the futures complete, exceptionally if any of them does,
            // and is already complete when there are no conditions.
            future = CompletableFuture.allOf(Arrays.stream(conditions)
                .map(Condition::future)
                .toArray(CompletableFuture[]::new));

            // Two conditions A and B yield "A; B"; no conditions yield an empty string, which
            // loadConnector uses to skip the satisfied-log message.
            description = Arrays.stream(conditions)
                .map(Object::toString)
                .collect(Collectors.joining("; "));
        }

        @Override
        public CompletableFuture<Void> future() {
            return future;
        }

        @Override
        public String toString() {
            return description;
        }
    }
}
