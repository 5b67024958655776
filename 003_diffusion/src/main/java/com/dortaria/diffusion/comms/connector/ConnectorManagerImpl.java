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
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.server.start.FatalStartException;
import com.dortaria.diffusion.threads.ExecutionPoolManager;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.Exceptions;
import com.dortaria.diffusion.webserver.WebServerManager;
import com.dortaria.repackaged.picocontainer.Startable;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Connector manager.
 */
@ThreadSafe
public final class ConnectorManagerImpl implements ConnectorManager, Startable {
    /**
     * The logger.
     */
    private static final I18nLogger LOG = I18nLogger.getLogger(ConnectorManagerImpl.class);

    /**
     * The connectors managed by this object.
     */
    @GuardedBy("connectors")
    private final Map<String, ConnectorImpl> connectors;

    /** The configuration. */
    private final ServerConfig serverConfig;

    /** The client manager. */
    private final ClientManager clientManager;

    /** The cluster peer session manager. */
    private final ClusterPeerSessionManager clusterPeerSessionManager;

    /** The reverse connection session manager. */
    private final ReverseConnectionSessionManager reverseConnectionSessionManager;

    /** The connection validator. */
    private final ConnectionValidator connectionValidator;

    /** The execution pool manager. */
    private final ExecutionPoolManager executionPoolManager;

    /** The web server manager. */
    private final WebServerManager webServerManager;

    /** The background thread pool. */
    private final ScheduledExecutorService backgroundThreadPool;

    /** The timeout supervisor. */
    private final TimeoutSupervisor timeoutSupervisor;

    /** The bootstrap and recovery config. */
    private final BootstrapConfig bootstrapConfig;

    /** The management services. */
    private final ManagementService managementService;

    /** The pool of selector threads. */
    private final SelectorPoolManager selectorPoolManager;

    /** The shutdown method of the server. */
    private final Shutdown shutdown;

    /** Which readiness conditions are enabled. */
    private final ReadinessConditions readinessConditions;

    /** Configuration for the replicated connector start conditions. */
    private final ConnectorStartConditionsReplicationConfiguration replicationConfiguration;

    /**
     * Constructor.
     *
     * @param serverConfig the configuration.
     * @param clientManager the client manager.
     * @param clusterPeerSessionManager the cluster peer session manager.
     * @param reverseConnectionSessionManager the reverse connection session manager.
     * @param connectionValidator the connection validator.
     * @param executionPoolManager the execution pool manager.
     * @param webServerManager the web server manager.
     * @param serverThreadPools the server thread pools.
     * @param timeoutSupervisor the timeout supervisor.
     * @param bootstrapConfig The bootstrap and recovery config.
     * @param managementService The management services.
     * @param selectorPoolManager The pool of selector threads.
     * @param shutdown The shutdown method for the server.
     * @param readinessConditions Which readiness conditions are enabled.
     * @param replicationConfiguration Configuration for the replicated connector start conditions.
     */
    public ConnectorManagerImpl(
        ServerConfig serverConfig,
        ClientManager clientManager,
        ClusterPeerSessionManager clusterPeerSessionManager,
        ReverseConnectionSessionManager reverseConnectionSessionManager,
        ConnectionValidator connectionValidator,
        ExecutionPoolManager executionPoolManager,
        WebServerManager webServerManager,
        ServerThreadPools serverThreadPools,
        TimeoutSupervisor timeoutSupervisor,
        BootstrapConfig bootstrapConfig,
        ManagementService managementService,
        SelectorPoolManager selectorPoolManager,
        Shutdown shutdown,
        ReadinessConditions readinessConditions,
        ConnectorStartConditionsReplicationConfiguration replicationConfiguration) {
        this.connectors = new HashMap<>();
        this.serverConfig = serverConfig;
        this.clientManager = clientManager;
        this.clusterPeerSessionManager = clusterPeerSessionManager;
        this.reverseConnectionSessionManager = reverseConnectionSessionManager;
        this.connectionValidator = connectionValidator;
        this.executionPoolManager = executionPoolManager;
        this.webServerManager = webServerManager;
        this.bootstrapConfig = bootstrapConfig;
        this.managementService = managementService;
        this.shutdown = shutdown;
        this.replicationConfiguration = replicationConfiguration;
        backgroundThreadPool = serverThreadPools.getBackgroundThreadPool();
        this.timeoutSupervisor = timeoutSupervisor;
        this.selectorPoolManager = selectorPoolManager;
        this.readinessConditions = readinessConditions;
    }

    @Override
    public void start() {
        // Connectors load in configuration order. A required connector that fails throws
        // FatalStartException here, so no later connector is loaded.
        for (ConnectorConfig connector : serverConfig.getConnectors()) {
            loadConnector(connector);
        }
    }

    @Override
    public Connector getConnector(String name) {
        // Returns null for an unknown name. A connector is registered before its start conditions
        // are met, so it can be found here while it is still waiting to start.
        synchronized (connectors) {
            return connectors.get(name);
        }
    }

    @Override
    public void stop() {
        LOG.info("DIFFUSION_STOPPING_CONNECTORS");

        // Stops every registered connector, including those still waiting on start conditions. The
        // lock keeps the loop from overlapping a concurrent registration in loadConnector.
        synchronized (connectors) {
            for (ConnectorImpl connector : connectors.values()) {
                connector.stop();
            }
        }
    }

    /**
     * Load a connector based on the supplied configuration.
     *
     * @param config the connector configuration.
     */
    private void loadConnector(ConnectorConfig config) {
        // Selector pool failures surface as IllegalStateException, not IOException. They bypass
        // maybeShutdown and abort loading whether or not the connector is required.
        final NetworkContextPool networkContexts = createNetworkContextPool(selectorPoolManager, config);

        final String connectorName = config.getName();
        final ConnectorImpl connector;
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
                backgroundThreadPool,
                timeoutSupervisor,
                createInboundThreadPool(config),
                networkContexts,
                this::isAwaitingClusterConfiguration);
        }
        catch (IOException ex) {
            // A connector that cannot be constructed is never registered. If it is not required,
            // loading simply moves on to the next one.
            maybeShutdown(config, ex);
            return;
        }

        // Registration comes before the start conditions are built. A connector whose conditions
        // are rejected below stays registered without being started.
        synchronized (connectors) {
            connectors.put(connectorName, connector);
        }

        // Wait until all the conditions are met to start the connector

        final CompositeCondition condition = new CompositeCondition(config.getStartConditions());
        // If every condition is already complete, thenRun runs start(connector) on this thread
        // before returning. Otherwise it runs later on whichever thread completes the last
        // condition.
        final CompletableFuture<Void> conditionsFuture = condition.future();
        if (!conditionsFuture.isDone()) {
            // The waiting message is logged only when the connector cannot start at once.
            LOG.info("CONNECTOR_AWAITING_CONDITIONS", connectorName, condition);
        }
        final CompletableFuture<Void> startFuture = conditionsFuture.thenRun(() -> {
            final String conditionsDescription = condition.toString();
            // An empty description means no condition survived filtering, so there is nothing
            // worth reporting as satisfied.
            if (!conditionsDescription.isEmpty()) {
                LOG.info("CONNECTOR_CONDITIONS_SATISFIED", connectorName, conditionsDescription);
            }
            start(connector);
        });
        // When start ran synchronously and threw (for example, FatalStartException for a required
        // connector), join rethrows it wrapped in a CompletionException so start() fails. A
        // failure in a later, asynchronous start is held in the future and not rethrown here.
        if (startFuture.isCompletedExceptionally()) {
            startFuture.join();
        }
    }

    /**
     * Determine if this server currently requires and is yet to receive the replicated cluster configuration.
     *
     * @return {@code true} iff the server requires the replicated cluster configuration and doesn't yet have it.
     */
    boolean isAwaitingClusterConfiguration() {
        // Always false without replication. Otherwise it stays true until the
        // cluster-configuration-restored condition completes.
        return replicationConfiguration != ConnectorStartConditionsReplicationConfiguration.NO_REPLICATION
            && !readinessConditions.clusterConfigurationRestored().future().isDone();
    }

    /**
     * Start a connector. If the connector is required, an error on starting the connector will cause the
     * server to shutdown.
     *
     * @param connector The connector to start.
     */
    private void start(Connector connector) {
        // The config is read before starting so that it is available for the failure report.
        ConnectorConfig config = connector.getConfig();
        try {
            connector.start();
        }
        catch (IOException ex) {
            maybeShutdown(config, ex);
        }
    }

    /** Determines whether the server should be stopped due to a failure to start a connector. */
    private void maybeShutdown(ConnectorConfig config, IOException ex) {
        final String connectorName = config.getName();
        // Checks run in this order: permission, then bind, then generic. The first match picks the
        // warning.
        if (isPermissionException(ex)) {
            LOG.warn("COMMS_CONNECTOR_UNABLE_TO_START_PERMISSION_DENIED", connectorName);
        }
        else if (Exceptions.isBindException(ex)) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("COMMS_CONNECTOR_UNABLE_TO_START_BIND", connectorName, config.getPort());
            }
        }
        else {
            LOG.warn("COMMS_CONNECTOR_UNABLE_TO_START", connectorName, ex);
        }

        // A non-required connector failure only logs a warning and returns, and the server carries
        // on without it. A required one logs an error, requests shutdown, then throws to abort
        // start-up.
        if (config.isRequired()) {
            I18nLogger.Translation translation = I18nUtils.formatMessage(
                "COMMS_CONNECTOR_UNABLE_TO_START_REQUIRED_CONNECTOR",
                config.getName());
            LOG.error(translation);
            // Shutdown is requested before throwing, so it happens even if a caller catches the
            // exception.
            shutdown.shutdown(translation.getText(), null);
            throw new FatalStartException(translation.getText(), ex);
        }
    }

    /**
     * Create the inbound message handling thread pool for a {@link Connector}.
     *
     * @param connectorConfig The configuration for the connector.
     */
    private ExecutionPool createInboundThreadPool(ConnectorConfig connectorConfig) {
        // A per-connector pool definition takes precedence over the server-wide inbound pool.
        final String poolDefinition = connectorConfig.getThreadPoolDefinition();
        if (poolDefinition != null) {
            // Using per-connector thread pool
            return executionPoolManager.getInboundThreadPool(poolDefinition);
        }
        else {
            // Using global thread pool
            return executionPoolManager.getInboundThreadPool(serverConfig.getThreads().getInboundPool());
        }
    }

    /**
     * Determine whether the given exception is a permission problem.
     *
     * @param ex the exception to test.
     * @return true if the exception is a permission problem. False otherwise.
     */
    static private boolean isPermissionException(Exception ex) {
        // Walks the whole cause chain. A case-sensitive "Permission" substring anywhere in a
        // message counts as a match.
        for (Throwable e = ex; e != null; e = e.getCause()) {
            final String message = e.getLocalizedMessage();
            if (message != null && message.contains("Permission")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Creates the {@link NetworkContextPool} for a particular connector.
     *
     * @param manager        The selector pool manager.
     * @param connectorConfig The connector configuration.
     * @return The {@link NetworkContextPool}.
     */
    static private NetworkContextPool createNetworkContextPool(
        SelectorPoolManager manager,
        ConnectorConfig connectorConfig) {

        try {
            // With no selector definition, the connector shares the manager's default pool.
            String selectorPool = connectorConfig.getSelectorThreadPoolDefinition();
            if (selectorPool != null) {
                return manager.createSelectorPool(selectorPool);
            }
            else {
                return manager.getDefaultPool();
            }
        }
        catch (APIException e) {
            throw new IllegalStateException(
                "Unable to create unified selector pool for " + connectorConfig.getName(),
                e);
        }
    }

    /** A condition satisfied once all the enabled start conditions of a connector are satisfied. */
    private class CompositeCondition implements ReadinessConditions.Condition {

        private final CompletableFuture<Void> future;
        private final String description;

        CompositeCondition(final List<ConnectorConfig.StartCondition> startConditions) {
            final ReadinessConditions.Condition[] conditions = startConditions.stream()
                .filter(c -> {
                    // NO_REPLICATION drops both the cluster-configuration and replicated-topics
                    // conditions. CONFIGURATION_REPLICATION drops only replicated-topics. Any
                    // other mode keeps everything, so conditions that replication could never
                    // satisfy are ignored.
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
                    // An unrecognised condition throws FatalStartException while the composite is
                    // being built, after the connector has already been registered.
                    if (c instanceof ConnectorConfig.FanoutLinkReadyCondition) {
                        final ConnectorConfig.FanoutLinkReadyCondition fanoutCondition =
                            (ConnectorConfig.FanoutLinkReadyCondition) c;
                        return readinessConditions.fanoutReady(fanoutCondition.getConnection(),
                            fanoutCondition.getLink());
                    }
                    if (c instanceof ConnectorConfig.RemoteTopicViewReadyCondition) {
                        final ConnectorConfig.RemoteTopicViewReadyCondition rtvCondition =
                            (ConnectorConfig.RemoteTopicViewReadyCondition) c;
                        return readinessConditions.remoteTopicViewReady(rtvCondition.getName());
                    }
                    if (c == ConnectorConfig.CLUSTER_CONFIGURATION_RESTORED_CONDITION) {
                        return readinessConditions.clusterConfigurationRestored();
                    }
                    if (c == ConnectorConfig.REPLICATED_TOPICS_RESTORED_CONDITION) {
                        return readinessConditions.replicatedTopicsRestored();
                    }
                    if (c == ConnectorConfig.PERSISTED_TOPICS_RESTORED_CONDITION) {
                        return readinessConditions.persistedTopicsRestored();
                    }
                    else {
                        throw new FatalStartException("Invalid start condition type " + c);
                    }
                })
                .toArray(ReadinessConditions.Condition[]::new);
            // allOf over an empty array is already complete, so a connector with no enabled
            // conditions starts immediately. If any condition completes exceptionally, the
            // composite does too and the connector is never started.
            future = CompletableFuture.allOf(
                Arrays.stream(conditions)
                    .map(ReadinessConditions.Condition::future)
                    .toArray(CompletableFuture[]::new)
            );
            // For example, two conditions give "A; B". No conditions give the empty string, which
            // loadConnector checks for.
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
