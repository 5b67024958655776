/*
 * Builds a usage collector manager by wiring a snapshot creator, a collected snapshot creator and
 * two repository/service pairs around one shared usage file system object. The public provide
 * method null-checks its arguments, reads the start time and the background pool, and passes plain
 * values to provideInternal. provideInternal derives an instance identifier, stamps it and the
 * start time onto the file system, and then builds both repositories over that same object. The
 * finished parts, the background executor and the collector config are handed to
 * UsageCollectorManagerImpl.
 */
package com.dortaria.diffusion.usage.manager;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.time.ServerStopwatch;
import com.dortaria.diffusion.usage.UsageType;
import com.dortaria.diffusion.usage.config.UsageCollectorConfig;
import com.dortaria.diffusion.usage.persistence.UsageCollectorFileSystem;
import com.dortaria.diffusion.usage.repository.CollectedUsageSnapshotRepository;
import com.dortaria.diffusion.usage.repository.CollectedUsageSnapshotRepositoryImpl;
import com.dortaria.diffusion.usage.repository.UsageSnapshotRepository;
import com.dortaria.diffusion.usage.repository.UsageSnapshotRepositoryImpl;
import com.dortaria.diffusion.usage.service.CollectedUsageSnapshotService;
import com.dortaria.diffusion.usage.service.CollectedUsageSnapshotServiceImpl;
import com.dortaria.diffusion.usage.service.UsageSnapshotService;
import com.dortaria.diffusion.usage.service.UsageSnapshotServiceImpl;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshotCreator;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshotCreatorImpl;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshotCreator;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import io.prometheus.client.CollectorRegistry;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A provider adapter for {@link UsageCollectorManager} instances.
 *
 */
@Immutable
public final class UsageCollectorManagerProviderAdapter extends AbstractUsageManagerProviderAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(UsageCollectorManagerProviderAdapter.class);

    private final UsageCollectorConfig usageCollectorConfig;

    /**
     * Create a {@link UsageCollectorManagerProviderAdapter} with the startup and periodic {@link UsageCollectorConfig}.
     *
     * @param collectorConfig the {@link UsageCollectorConfig}
     */
    public UsageCollectorManagerProviderAdapter(UsageCollectorConfig collectorConfig) {
        super(UsageType.USAGE_COLLECTOR);
        // The config is checked here rather than when providing, so a missing config fails when
        // the adapter is built; it is logged at debug level and passed unchanged to every manager
        // this adapter provides.
        usageCollectorConfig = Objects.requireNonNull(collectorConfig);
    }

    /**
     * Provide a {@link UsageCollectorManager}.
     *
     * @param threadPools the {@link CommonThreadPools}
     * @param serverConfig the {@link ServerConfig}
     * @param licence the {@link LicenceQuery}
     * @param registry the Prometheus registry
     * @param usageCollectorFileSystem the {@link UsageCollectorFileSystem} instance
     * @param serverStopwatch the {@link ServerStopwatch}
     *
     * @return the {@link UsageCollectorManager}
     */
    public UsageCollectorManager provide(
        CommonThreadPools threadPools,
        ServerConfig serverConfig,
        LicenceQuery licence,
        CollectorRegistry registry,
        UsageCollectorFileSystem usageCollectorFileSystem,
        ServerStopwatch serverStopwatch) {
        // The stopwatch is dereferenced before any requireNonNull call, so a null stopwatch throws
        // NullPointerException here, ahead of the other checks.
        long instanceStartTime = serverStopwatch.startTimeMillis();
        // serverConfig is checked on its own line because its getters are called inline below; the
        // other arguments are checked in Java's left-to-right argument order.
        Objects.requireNonNull(serverConfig);
        return provideInternal(
            Objects.requireNonNull(threadPools).getBackgroundThreadPool(),
            serverConfig.getServerName(),
            serverConfig.getConnectors(),
            Objects.requireNonNull(licence),
            Objects.requireNonNull(registry),
            instanceStartTime,
            Objects.requireNonNull(usageCollectorFileSystem));
    }

    /**
     * Provide a {@link UsageCollectorManager}.
     *
     * @param scheduledExecutorService the {@link ScheduledExecutorService}
     * @param serverName the server name
     * @param connectorConfigs the list of connectors
     * @param licence the {@link LicenceQuery}
     * @param registry the Prometheus registry
     * @param instanceStartTime the system time, in milliseconds, when server started
     * @param usageCollectorFileSystem the {@link UsageCollectorFileSystem} instance
     *
     * @return the {@link UsageCollectorManager}
     */
    private UsageCollectorManager provideInternal(
        ScheduledExecutorService scheduledExecutorService,
        String serverName,
        List<ConnectorConfig> connectorConfigs,
        LicenceQuery licence,
        CollectorRegistry registry,
        long instanceStartTime,
        UsageCollectorFileSystem usageCollectorFileSystem) {

        if (LOG.isDebugEnabled()) {
            LOG.debug("Usage collector configuration: {}", usageCollectorConfig);
        }

        // Two base-class resolvers produce the identifier: one is applied to the connector list,
        // and its result goes with the server name into the other. The same identifier and start
        // time are then given to the file system and to both snapshot creators, so all of them
        // carry the same instance identity.
        final String instanceIdentifier = getUsageInstanceIdentifierResolver()
            .apply(serverName, getLowestConnectorPortResolver().apply(connectorConfigs));

        // These setters run before either repository is built over the file system, so the
        // repositories are created around an object that already holds the identity.
        usageCollectorFileSystem.setInstanceIdentifier(instanceIdentifier);
        usageCollectorFileSystem.setInstanceStartTime(instanceStartTime);

        // The two classpath mapping files are specific to the collector; the provider adapter
        // passes its own pair to the same base-class method.
        final UsageSnapshotCreator usageSnapshotCreator = createUsageSnapshotCreator(
            registry,
            instanceIdentifier,
            instanceStartTime,
            serverName,
            licence,
            "/usage/collector/usage-collector-startup-sample-mapping.properties",
            "/usage/collector/usage-collector-periodic-sample-mapping.properties");

        // Snapshots are stored locally through the file system; by contrast, the provider adapter
        // uses a remote repository over a link.
        final UsageSnapshotRepository usageSnapshotRepository = new UsageSnapshotRepositoryImpl(
            usageCollectorFileSystem);
        final UsageSnapshotService usageSnapshotService = new UsageSnapshotServiceImpl(usageSnapshotRepository);

        // Built from the same identifier, start time, licence and server name as the usage
        // snapshot creator, so collected snapshots describe the same instance.
        final CollectedUsageSnapshotCreator collectedUsageSnapshotCreator = new CollectedUsageSnapshotCreatorImpl(
            instanceIdentifier,
            instanceStartTime,
            licence,
            serverName);

        final CollectedUsageSnapshotRepository collectedUsageSnapshotRepository =
            new CollectedUsageSnapshotRepositoryImpl(usageCollectorFileSystem);
        final CollectedUsageSnapshotService collectedUsageSnapshotService =
            new CollectedUsageSnapshotServiceImpl(collectedUsageSnapshotRepository);

        // Any scheduling on the background executor happens inside the manager; this method only
        // builds the object graph.
        return new UsageCollectorManagerImpl(
            scheduledExecutorService,
            usageSnapshotCreator,
            usageSnapshotService,
            collectedUsageSnapshotCreator,
            collectedUsageSnapshotService,
            usageCollectorConfig);
    }

}
