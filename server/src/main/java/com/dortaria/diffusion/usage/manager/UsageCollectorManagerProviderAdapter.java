/*
 * Builds the usage collector manager that the container asks for. provide checks its inputs and
 * pulls out the start time, server name, connectors and background pool. provideInternal then
 * derives an instance identifier and records it, with the start time, on the shared collector file
 * system. It wires two paths into a UsageCollectorManagerImpl, both over that file system: a
 * snapshot creator and service for this instance's own snapshots, and a creator and service for
 * collected snapshots. The identifier resolver, port resolver and snapshot-creator factory come
 * from the base class.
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

import io.prometheus.metrics.model.registry.PrometheusRegistry;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link UsageCollectorManager usage collector manager} provider adapter.
 */
@Immutable
public final class UsageCollectorManagerProviderAdapter extends AbstractUsageManagerProviderAdapter {

    /**
     * Used only to log the configuration at debug level.
     */
    private static final Logger LOG = LoggerFactory.getLogger(UsageCollectorManagerProviderAdapter.class);

    /**
     * Captured at construction and passed unchanged to every manager this adapter provides.
     */
    private final UsageCollectorConfig usageCollectorConfig;

    /**
     * Constructor.
     *
     * @param usageCollectorConfig the {@link UsageCollectorConfig usage collector configuration}
     */
    public UsageCollectorManagerProviderAdapter(UsageCollectorConfig usageCollectorConfig) {
        // Fixes the usage type that the base class gives its identifier resolver and every usage
        // snapshot creator built here.
        super(UsageType.USAGE_COLLECTOR);
        // A null configuration fails at construction rather than later inside provide.
        this.usageCollectorConfig = Objects.requireNonNull(usageCollectorConfig);
    }

    /**
     * Provide an {@link UsageCollectorManager usage collector manager}.
     *
     * @param commonThreadPools the {@link CommonThreadPools common thread pools}
     * @param serverConfig the {@link ServerConfig server configuration}
     * @param licenceQuery the {@link LicenceQuery licence query}
     * @param registry the {@link PrometheusRegistry registry}
     * @param usageCollectorFileSystem the {@link UsageCollectorFileSystem usage collector file system}
     * @param serverStopwatch the {@link ServerStopwatch server stopwatch}
     * @return the {@link UsageCollectorManager usage collector manager}
     */
    public UsageCollectorManager provide(
        CommonThreadPools commonThreadPools,
        ServerConfig serverConfig,
        LicenceQuery licenceQuery,
        PrometheusRegistry registry,
        UsageCollectorFileSystem usageCollectorFileSystem,
        ServerStopwatch serverStopwatch
    ) {
        // The stopwatch has no explicit null check; a null stopwatch throws NullPointerException
        // here, before the other arguments are checked.
        long instanceStartTime = serverStopwatch.startTimeMillis();
        // Checked up front because its server name and connectors are read in the argument list
        // below.
        Objects.requireNonNull(serverConfig);
        // Every argument is checked or derived here, so provideInternal works on non-null inputs.
        // Only the background pool of the common thread pools is used.
        return provideInternal(
            Objects.requireNonNull(commonThreadPools).getBackgroundThreadPool(),
            serverConfig.getServerName(),
            serverConfig.getConnectors(),
            Objects.requireNonNull(licenceQuery),
            Objects.requireNonNull(registry),
            instanceStartTime,
            Objects.requireNonNull(usageCollectorFileSystem)
        );
    }

    /**
     * Order matters here. The identifier and start time are set on the file system before either
     * repository is built over it. The same identifier, start time, licence query and server name
     * go to both creators, so the instance's own snapshots and collected snapshots carry matching
     * values.
     */
    private UsageCollectorManager provideInternal(
        ScheduledExecutorService scheduledExecutorService,
        String serverName,
        List<ConnectorConfig> connectors,
        LicenceQuery licenceQuery,
        PrometheusRegistry registry,
        long instanceStartTime,
        UsageCollectorFileSystem usageCollectorFileSystem
    ) {
        // The guard skips building the log call when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug(
                "Usage collector configuration: {}",
                usageCollectorConfig
            );
        }

        // The identifier depends on both the server name and the port that the lowest connector
        // port resolver picks from the configured connectors. Changing either one changes the
        // identifier.
        String instanceIdentifier = getUsageInstanceIdentifierResolver().apply(
            serverName,
            getLowestConnectorPortResolver().apply(connectors)
        );
        // The file system is shared state: both repositories below receive this same instance, so
        // these values apply to both.
        usageCollectorFileSystem.setInstanceIdentifier(instanceIdentifier);
        usageCollectorFileSystem.setInstanceStartTime(instanceStartTime);

        // The first resource supplies mappings for start-up snapshots. The second supplies
        // mappings used for both periodic and shutdown snapshots. Each property value picks a
        // sample mapper through SampleMapperType.valueOfOrDefault.
        UsageSnapshotCreator usageSnapshotCreator = createUsageSnapshotCreator(
            registry,
            instanceIdentifier,
            instanceStartTime,
            serverName,
            licenceQuery,
            "/usage/collector/usage-collector-startup-sample-mapping.properties",
            "/usage/collector/usage-collector-periodic-sample-mapping.properties"
        );
        // The instance's own snapshots are persisted through the collector file system.
        UsageSnapshotRepository usageSnapshotRepository = new UsageSnapshotRepositoryImpl(usageCollectorFileSystem);
        UsageSnapshotService usageSnapshotService = new UsageSnapshotServiceImpl(usageSnapshotRepository);

        // Unlike the usage snapshot creator, this creator receives no metrics registry or mapping
        // files, only identity values.
        CollectedUsageSnapshotCreator collectedUsageSnapshotCreator = new CollectedUsageSnapshotCreatorImpl(
            instanceIdentifier,
            instanceStartTime,
            licenceQuery,
            serverName
        );
        // This is a second repository over the same file system instance, kept separate for
        // collected snapshots.
        CollectedUsageSnapshotRepository collectedUsageSnapshotRepository =
            new CollectedUsageSnapshotRepositoryImpl(usageCollectorFileSystem);
        CollectedUsageSnapshotService collectedUsageSnapshotService =
            new CollectedUsageSnapshotServiceImpl(collectedUsageSnapshotRepository);

        // The manager receives both the own-snapshot path and the collected-snapshot path,
        // together with the collector configuration.
        return new UsageCollectorManagerImpl(
            scheduledExecutorService,
            usageSnapshotCreator,
            usageSnapshotService,
            collectedUsageSnapshotCreator,
            collectedUsageSnapshotService,
            usageCollectorConfig
        );
    }

}
