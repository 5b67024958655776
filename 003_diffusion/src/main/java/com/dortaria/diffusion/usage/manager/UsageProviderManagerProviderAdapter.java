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

import io.prometheus.client.CollectorRegistry;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A provider adapter for {@link UsageProviderManager} instances.
 *
 */
@Immutable
public final class UsageProviderManagerProviderAdapter extends AbstractUsageManagerProviderAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(UsageProviderManagerProviderAdapter.class);

    /**
     * The config is the only state, so one adapter can provide any number of managers, each built
     * fresh on each call.
     */
    private final UsageProviderConfig usageProviderConfig;

    /**
     * Create a {@link UsageProviderManagerProviderAdapter} with the startup and periodic {@link UsageProviderConfig}.
     *
     * @param providerConfig the {@link UsageProviderConfig}
     */
    public UsageProviderManagerProviderAdapter(UsageProviderConfig providerConfig) {
        super(UsageType.USAGE_PROVIDER);
        usageProviderConfig = Objects.requireNonNull(providerConfig);
    }

    /**
     * Provide a {@link UsageProviderManager}.
     *
     * @param threadPools the {@link CommonThreadPools}
     * @param serverConfig the {@link ServerConfig}
     * @param licence the {@link LicenceQuery}
     * @param registry the Prometheus registry
     * @param usageProviderLink the {@link UsageProviderLink} instance
     * @param serverStopwatch the {@link ServerStopwatch}
     *
     * @return the {@link UsageProviderManager}
     */
    public UsageProviderManager provide(
        CommonThreadPools threadPools,
        ServerConfig serverConfig,
        LicenceQuery licence,
        CollectorRegistry registry,
        UsageProviderLink usageProviderLink,
        ServerStopwatch serverStopwatch) {
        // serverStopwatch is dereferenced before any explicit null check. A null still fails here
        // with a NullPointerException.
        long instanceStartTime = serverStopwatch.startTimeMillis();
        // serverConfig is checked separately because its getters run while the arguments are
        // built.
        Objects.requireNonNull(serverConfig);
        return provideInternal(
            Objects.requireNonNull(threadPools).getBackgroundThreadPool(),
            serverConfig.getServerName(),
            serverConfig.getConnectors(),
            Objects.requireNonNull(licence),
            Objects.requireNonNull(registry),
            instanceStartTime,
            Objects.requireNonNull(usageProviderLink));
    }

    /**
     * Provide a {@link UsageProviderManager}.
     *
     * @param scheduledExecutorService the {@link ScheduledExecutorService}
     * @param serverName the server name
     * @param connectorConfigs the list of connectors
     * @param licence the {@link LicenceQuery}
     * @param registry the Prometheus registry
     * @param instanceStartTime the system time, in milliseconds, when server started
     * @param usageProviderLink the {@link UsageProviderLink} instance
     *
     * @return the {@link UsageProviderManager}
     */
    private UsageProviderManager provideInternal(
        ScheduledExecutorService scheduledExecutorService,
        String serverName,
        List<ConnectorConfig> connectorConfigs,
        LicenceQuery licence,
        CollectorRegistry registry,
        long instanceStartTime,
        UsageProviderLink usageProviderLink) {

        if (LOG.isDebugEnabled()) {
            LOG.debug("Usage provider configuration: {}", usageProviderConfig);
        }

        // The identifier is derived the same way as in the collector adapter, from the server name
        // and the lowest connector port.
        final String instanceIdentifier = getUsageInstanceIdentifierResolver()
            .apply(serverName, getLowestConnectorPortResolver().apply(connectorConfigs));
        // These are the provider's own startup and periodic sample mapping resources on the
        // classpath.
        final UsageSnapshotCreator usageSnapshotCreator = createUsageSnapshotCreator(
            registry,
            instanceIdentifier,
            instanceStartTime,
            serverName,
            licence,
            "/usage/provider/usage-provider-startup-sample-mapping.properties",
            "/usage/provider/usage-provider-periodic-sample-mapping.properties");
        // Unlike the collector, this repository writes nothing locally. Snapshots go through the
        // usage provider link, and there is no collected snapshot chain.
        final UsageSnapshotRepository usageSnapshotRepository = new UsageSnapshotRepositoryRemoteImpl(usageProviderLink);
        final UsageSnapshotService usageSnapshotService = new UsageSnapshotServiceImpl(usageSnapshotRepository);

        return new UsageProviderManagerImpl(
            scheduledExecutorService,
            usageSnapshotCreator,
            usageSnapshotService,
            usageProviderConfig);
    }
}
