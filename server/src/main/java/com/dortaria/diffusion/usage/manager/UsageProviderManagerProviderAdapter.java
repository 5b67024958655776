/*
 * Builds the usage provider manager that the container asks for. provide checks its inputs and
 * extracts the start time, server name, connectors and background pool. provideInternal derives an
 * instance identifier the same way as the collector adapter, and builds a usage snapshot creator
 * from the provider mapping files. Snapshots are saved through a repository over the usage
 * provider link instead of a local file system, and there is no collected-snapshot path.
 */
package com.dortaria.diffusion.usage.manager;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.time.ServerStopwatch;
import com.dortaria.diffusion.usage.UsageType;
import com.dortaria.diffusion.usage.config.UsageProviderConfig;
import com.dortaria.diffusion.usage.provider.UsageProviderLink;
import com.dortaria.diffusion.usage.provider.UsageSnapshotRepositoryRemoteImpl;
import com.dortaria.diffusion.usage.repository.UsageSnapshotRepository;
import com.dortaria.diffusion.usage.service.UsageSnapshotService;
import com.dortaria.diffusion.usage.service.UsageSnapshotServiceImpl;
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
 * The {@link UsageProviderManager usage provider manager} provider adapter.
 */
@Immutable
public final class UsageProviderManagerProviderAdapter extends AbstractUsageManagerProviderAdapter {

    /**
     * Used only to log the configuration at debug level.
     */
    private static final Logger LOG = LoggerFactory.getLogger(UsageProviderManagerProviderAdapter.class);

    /**
     * Captured at construction and handed unchanged to every UsageProviderManagerImpl built here.
     */
    private final UsageProviderConfig usageProviderConfig;

    /**
     * Constructor.
     *
     * @param usageProviderConfig the {@link UsageProviderConfig usage provider configuration}
     */
    public UsageProviderManagerProviderAdapter(UsageProviderConfig usageProviderConfig) {
        // Fixes the usage type that the base class passes to its identifier resolver and to the
        // snapshot creator.
        super(UsageType.USAGE_PROVIDER);
        // A null configuration fails at construction, not on the first provide call.
        this.usageProviderConfig = Objects.requireNonNull(usageProviderConfig);
    }

    /**
     * Provide a {@link UsageProviderManager usage provider manager}.
     *
     * @param commonThreadPools the {@link CommonThreadPools common thread pools}
     * @param serverConfig the {@link ServerConfig server configuration}
     * @param licenceQuery the {@link LicenceQuery licence query}
     * @param registry the {@link PrometheusRegistry registry}
     * @param usageProviderLink the {@link UsageProviderLink usage provider link}
     * @param serverStopwatch the {@link ServerStopwatch server stopwatch}
     * @return the {@link UsageProviderManager usage provider manager}
     */
    public UsageProviderManager provide(
        CommonThreadPools commonThreadPools,
        ServerConfig serverConfig,
        LicenceQuery licenceQuery,
        PrometheusRegistry registry,
        UsageProviderLink usageProviderLink,
        ServerStopwatch serverStopwatch
    ) {
        // The stopwatch has no explicit null check; if it is null, this line throws
        // NullPointerException first.
        long instanceStartTime = serverStopwatch.startTimeMillis();
        // Checked explicitly because its getters are called while building the arguments below.
        Objects.requireNonNull(serverConfig);
        // Each argument is checked or reduced to the part used, so provideInternal receives
        // non-null values.
        return provideInternal(
            Objects.requireNonNull(commonThreadPools).getBackgroundThreadPool(),
            serverConfig.getServerName(),
            serverConfig.getConnectors(),
            Objects.requireNonNull(licenceQuery),
            Objects.requireNonNull(registry),
            instanceStartTime,
            Objects.requireNonNull(usageProviderLink)
        );
    }

    /**
     * Nothing is recorded on a file system here; the identifier and start time reach the snapshots
     * only through the snapshot creator.
     */
    private UsageProviderManager provideInternal(
        ScheduledExecutorService scheduledExecutorService,
        String serverName,
        List<ConnectorConfig> connectors,
        LicenceQuery licenceQuery,
        PrometheusRegistry registry,
        long instanceStartTime,
        UsageProviderLink usageProviderLink
    ) {
        // The guard avoids building the log call when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug(
                "Usage provider configuration: {}",
                usageProviderConfig
            );
        }

        // Uses the same derivation as the collector adapter: the server name plus the port that
        // the lowest connector port resolver picks.
        String instanceIdentifier = getUsageInstanceIdentifierResolver().apply(
            serverName,
            getLowestConnectorPortResolver().apply(connectors)
        );

        // The first file maps samples for start-up snapshots. The second maps samples for periodic
        // and shutdown snapshots. Both are resolved through SampleMapperType.valueOfOrDefault.
        UsageSnapshotCreator usageSnapshotCreator = createUsageSnapshotCreator(
            registry,
            instanceIdentifier,
            instanceStartTime,
            serverName,
            licenceQuery,
            "/usage/provider/usage-provider-startup-sample-mapping.properties",
            "/usage/provider/usage-provider-periodic-sample-mapping.properties"
        );
        // Saving goes over the usage provider link rather than to local storage.
        UsageSnapshotRepository usageSnapshotRepository = new UsageSnapshotRepositoryRemoteImpl(
            usageProviderLink
        );
        // This is the same service type the collector adapter uses; only the repository underneath
        // differs.
        UsageSnapshotService usageSnapshotService = new UsageSnapshotServiceImpl(usageSnapshotRepository);

        // Unlike the collector manager, this manager gets only the own-snapshot path and the
        // provider configuration.
        return new UsageProviderManagerImpl(
            scheduledExecutorService,
            usageSnapshotCreator,
            usageSnapshotService,
            usageProviderConfig
        );
    }

}
