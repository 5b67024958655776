/*
 * Builds usage provider links, preparing the shared parts once in the constructor and handing the
 * same instances to every link that create returns. With a diagnostic configuration nothing is
 * prepared and each link is a logging link instead of a connecting one. Otherwise the session
 * factory is set to the usage provider connection type, with timeouts, buffer sizes and queue size
 * taken from the connection options and reconnection turned off. The one snapshot cache is shared
 * by the collectors factory and every link.
 */
package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.usage.config.UsageProviderConnectionOptions;
import com.dortaria.diffusion.usage.config.UsageProviderConnectionOptions.ConnectionOption;
import com.dortaria.diffusion.usage.config.UsageProviderLinkConfiguration;

/**
 * Factory for a {@link UsageProviderLink}.
 *
 */
public class UsageProviderLinkFactoryImpl implements UsageProviderLinkFactory {

    /**
     * These four fields are either all null in diagnostic mode or all set; create tests only
     * theCollectorsFactory to tell the two modes apart.
     */
    private final UsageProviderCollectorsFactory theCollectorsFactory;
    private final UsageProviderSnapshotCache theCache;
    private final UsageProviderGraceChecker theGraceChecker;
    private final UsageProviderBackoffPolicy theBackoffPolicy;

    /**
     * Constructor.
     *
     * @param sessionFactory the session factory.
     * @param serverThreadPools the server thread pools.
     * @param usageProviderLinkConfiguration usage provider link configuration
     */
    public UsageProviderLinkFactoryImpl(
        final ExtendedSessionFactory sessionFactory, final ServerThreadPools serverThreadPools,
        UsageProviderLinkConfiguration usageProviderLinkConfiguration) {

        if (usageProviderLinkConfiguration.isDiagnostic()) {
            theCollectorsFactory = null;
            theCache = null;
            theGraceChecker = null;
            theBackoffPolicy = null;
            return;
        }

        UsageProviderConnectionOptions connectionOptions = usageProviderLinkConfiguration.getConnectionOptions();

        // Option values are read once here as ints, so changing the connection options after
        // construction does not affect this session factory.
        final SessionFactory newSessionFactory = sessionFactory
            .requestedConnectionType(InternalConnectionType.USAGE_PROVIDER_CLIENT)
            .connectionTimeout(connectionOptions.getOption(ConnectionOption.CONNECTION_TIMEOUT))
            .writeTimeout(connectionOptions.getOption(ConnectionOption.WRITE_TIMEOUT))
            .inputBufferSize(connectionOptions.getOption(ConnectionOption.INPUT_BUFFER_SIZE))
            .outputBufferSize(connectionOptions.getOption(ConnectionOption.OUTPUT_BUFFER_SIZE))
            .maximumQueueSize(connectionOptions.getOption(ConnectionOption.MAXIMUM_QUEUE_SIZE))
            .noReconnection();

        // The same cache instance goes to the collectors factory and to each created link, so both
        // see one set of pending snapshots.
        theCache = new UsageProviderSnapshotCache();

        theCollectorsFactory =
            new UsageProviderCollectorsFactoryImpl(usageProviderLinkConfiguration, newSessionFactory,
                theCache);

        // Grace period checks are scheduled on the server's background thread pool.
        theGraceChecker =
            new UsageProviderGraceCheckerImpl(usageProviderLinkConfiguration,
                serverThreadPools.getBackgroundThreadPool());

        // The switch time is used only when more than one collector is configured. For example,
        // with two collectors and RETRY_TIME_BEFORE_SWITCH at 600, 600 is passed; with one
        // collector, 0 is passed whatever the option holds.
        theBackoffPolicy = new UsageProviderBackoffPolicyImpl(
            connectionOptions.getOption(ConnectionOption.RETRY_DELAY),
            usageProviderLinkConfiguration.getCollectors().size() > 1 ? connectionOptions.getOption(ConnectionOption
                .RETRY_TIME_BEFORE_SWITCH) : 0L);
    }

    @Override
    public UsageProviderLink create() {
        // A null collectors factory occurs only when the configuration was diagnostic.
        if (theCollectorsFactory == null) {
            return new UsageProviderLoggingLink();
        }
        // Each call returns a new link, but all of them share the cache, grace checker, backoff
        // policy and collectors factory built above.
        return new UsageProviderLinkImpl(theCollectorsFactory, theCache, theGraceChecker, theBackoffPolicy);
    }
}
