/*
 * Decides once, at construction, which kind of link create returns. A consumer class named in a
 * system property gives a consumer link. Unless the configuration is diagnostic, a shared snapshot
 * cache, collectors factory, grace checker and backoff policy are also built from the connection
 * options. create returns a logging link, the consumer link, a collector link, or a collector link
 * combined with the consumer, depending on which of these exist.
 */
package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.usage.config.UsageProviderConnectionOptions;
import com.dortaria.diffusion.usage.config.UsageProviderConnectionOptions.ConnectionOption;
import com.dortaria.diffusion.usage.config.UsageProviderLinkConfiguration;
import com.dortaria.diffusion.usage.consumer.UsageConsumer;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import org.slf4j.Logger;

/**
 * Default implementation of UsageProviderLinkFactory.
 */
public class UsageProviderLinkFactoryImpl
    implements UsageProviderLinkFactory {

    private static final Logger LOG =
        I18nLogger.getLogger(UsageProviderLinkFactoryImpl.class);

    private final UsageProviderCollectorsFactory theCollectorsFactory;
    private final UsageProviderSnapshotCache theCache;
    private final UsageProviderGraceChecker theGraceChecker;
    private final UsageProviderBackoffPolicy theBackoffPolicy;
    private final UsageProviderConsumerLink theConsumerLink;

    /**
     * Constructor.
     *
     * @param sessionFactory the base session factory other settings can be
     * extracted from.
     * @param serverThreadPools the thread pools.
     * @param usageProviderLinkConfiguration the configuration.
     */
    public UsageProviderLinkFactoryImpl(
        ExtendedSessionFactory sessionFactory,
        ServerThreadPools serverThreadPools,
        UsageProviderLinkConfiguration usageProviderLinkConfiguration) {

        // Loaded in both diagnostic and normal mode, so a consumer can be used without collectors.
        theConsumerLink = loadConsumerLink();

        if (usageProviderLinkConfiguration.isDiagnostic()) {
            // A null collectors factory marks diagnostic mode for create.
            theCollectorsFactory = null;
            theCache = null;
            theGraceChecker = null;
            theBackoffPolicy = null;
        }
        else {
            UsageProviderConnectionOptions connectionOptions =
                usageProviderLinkConfiguration.getConnectionOptions();
            // Session-level reconnection is turned off; reopening is driven by the collector
            // link's backoff and switching.
            SessionFactory newSessionFactory = sessionFactory
                .requestedConnectionType(InternalConnectionType.USAGE_PROVIDER_CLIENT)
                .connectionTimeout(connectionOptions.getOption(ConnectionOption.CONNECTION_TIMEOUT))
                .writeTimeout(connectionOptions.getOption(ConnectionOption.WRITE_TIMEOUT))
                .inputBufferSize(connectionOptions.getOption(ConnectionOption.INPUT_BUFFER_SIZE))
                .outputBufferSize(connectionOptions.getOption(ConnectionOption.OUTPUT_BUFFER_SIZE))
                .maximumQueueSize(connectionOptions.getOption(ConnectionOption.MAXIMUM_QUEUE_SIZE))
                .noReconnection();

            theCache = new UsageProviderSnapshotCache();
            theCollectorsFactory =
                new UsageProviderCollectorsFactoryImpl(
                    usageProviderLinkConfiguration,
                    newSessionFactory,
                    theCache);

            theGraceChecker =
                new UsageProviderGraceCheckerImpl(
                    usageProviderLinkConfiguration,
                    serverThreadPools.getBackgroundThreadPool());

            theBackoffPolicy =
                new UsageProviderBackoffPolicyImpl(
                    connectionOptions.getOption(ConnectionOption.RETRY_DELAY),
                    usageProviderLinkConfiguration.getCollectors().size() > 1 ?
                    connectionOptions.getOption(ConnectionOption.RETRY_TIME_BEFORE_SWITCH) :
                    0L);
        }
    }

    @Override
    public UsageProviderLink create() {
        if (theCollectorsFactory == null) {
            // No collectors: use the consumer link if there is one, otherwise
            // log the snapshots.
            return
                theConsumerLink == null ?
                    new UsageProviderLoggingLink() :
                    theConsumerLink;
        }
        // Each call creates a new link over the same shared cache, grace checker and backoff
        // policy.
        return theConsumerLink == null ?
            new UsageProviderCollectorLink(
                theCollectorsFactory,
                theCache,
                theGraceChecker,
                theBackoffPolicy) :
            new UsageProviderCollectorWithConsumerLink(
                theCollectorsFactory,
                theCache,
                theGraceChecker,
                theBackoffPolicy,
                theConsumerLink);
    }

    /**
     * Returns null when the property is unset, or when the class cannot be loaded, instantiated or
     * cast; such failures are logged, not thrown. If both consumer properties are set, an
     * IllegalStateException is thrown before the try, so it propagates out of the constructor.
     */
    private static UsageProviderConsumerLink loadConsumerLink() {
        String propertyValue =
            ConfigurationUtils.getSystemProperty("diffusion.usage.provider.consumer");
        if (propertyValue != null) {
            if (ConfigurationUtils.getSystemProperty(
                "diffusion.usage.collector.consumer") != null) {
                LOG.debug(
                    "{} and {} are both set. " +
                    "Collector and Provider consumers cannot be used together.",
                    "diffusion.usage.collector.consumer",
                    "diffusion.usage.provider.consumer");
                throw new IllegalStateException(
                    "Collector and Provider consumers cannot be used together");
            }
            try {
                // newInstance needs an accessible no-argument constructor, and a class that does
                // not implement UsageConsumer fails the cast.
                return new UsageProviderConsumerLink(
                    ((UsageConsumer)Class
                        .forName(propertyValue)
                        .newInstance()));
            }
            catch (Throwable ex) {
                LOG.error(
                    "USAGE_PROVIDER_CONSUMER_INSTANTIATE_ERROR",
                    propertyValue,
                    ex);
            }
        }
        return null;
    }
}
