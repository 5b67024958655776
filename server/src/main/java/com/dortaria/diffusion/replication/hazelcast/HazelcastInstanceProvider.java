package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.cluster.Member;
import com.hazelcast.config.Config;
import com.hazelcast.config.MemberAttributeConfig;
import com.hazelcast.config.XmlConfigBuilder;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.core.LifecycleEvent;
import com.hazelcast.internal.config.XmlConfigLocator;
import com.hazelcast.internal.util.ConcurrencyUtil;
import com.hazelcast.internal.util.HashUtil;
import com.dortaria.diffusion.api.config.AuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.ControlAuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.ReplicationConfig;
import com.dortaria.diffusion.api.config.ServerAuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.SystemAuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.TopicReplicationConfig;
import com.dortaria.diffusion.comms.connector.ConfiguredReplicationConnector;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.manifest.ProductManifest;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.util.concurrent.threads.LoggingScheduledThreadPoolExecutor;
import com.dortaria.diffusion.util.concurrent.threads.ThreadFactoryImpl;
import com.dortaria.diffusion.util.concurrent.threads.UncaughtExceptionLogger;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;

import org.slf4j.LoggerFactory;

/**
 * For creating a {@link HazelcastInstance}.
 */
@Immutable
public final class HazelcastInstanceProvider extends ProviderAdapter {

    /**
     * If the hazelcast.group property is set then use it as the cluster name.
     */
    public static final String HAZELCAST_GROUP_PROPERTY = "hazelcast.group";

    /**
     * Selects the thread pool used for the async executions that hazelcast may perform,
     * defaults to a dedicated non fork join pool.
     */
    public static final String DIFFUSION_HAZELCAST_THREAD_POOL_MODE_PROPERTY = "diffusion.hazelcast.thread_pool_mode";

    /**
     * At least two threads even when the common pool reports 1, e.g. on a single-CPU host.
     */
    private static final int PARALLELISM =
        Math.max(2, ConfigurationUtils.getIntegerSystemProperty(
                "diffusion.hazelcast.thread_pool_parallelism",
                ForkJoinPool.getCommonPoolParallelism()
            ));

    private static final String THREAD_POOL_NAME = "HazelcastDefaultPool";

    private static final long ASYNC_POOL_KEEP_ALIVE_SECONDS = 10L;

    private static final String PARTITIONTHREAD_IDLE_STRATEGY_PROPERTY =
        "hazelcast.operation.partitionthread.idlestrategy";

    private static final String RESPONSEQUEUE_IDLE_STRATEGY_PROPERTY =
        "hazelcast.operation.responsequeue.idlestrategy";

    /**
     * Idle strategy used to backoff if no work can be found in hazelcast executor threads
     */
    private static final String DEFAULT_IDLE_STRATEGY = ConfigurationUtils.getSystemProperty(
        "diffusion.hazelcast.idlestrategy", "backoff,1,1,10000,500000");
    /**
     * Each idle strategy can be set by its own Hazelcast property. Otherwise it falls back to
     * diffusion.hazelcast.idlestrategy, then to the built-in default.
     */
    private static final String PARTITIONTHREAD_IDLE_STRATEGY = ConfigurationUtils.getSystemProperty(
        PARTITIONTHREAD_IDLE_STRATEGY_PROPERTY, DEFAULT_IDLE_STRATEGY);
    private static final String RESPONSEQUEUE_IDLE_STRATEGY = ConfigurationUtils.getSystemProperty(
        RESPONSEQUEUE_IDLE_STRATEGY_PROPERTY, DEFAULT_IDLE_STRATEGY);

    /**
     * @param bootstrapConfig Bootstrap configuration.
     * @param serverConfig the server configuration.
     * @param configuredReplicationConnector configured replication connector.
     * @param configurators Additional Hazelcast configurators.
     * @param licenceQuery {@link LicenceQuery} of current licence.
     * @param productManifest Information about the product
     *
     * @return the hazelcast instance.
     *
     * @throws ConfigException if there are problems creating the config.
     */
    public static HazelcastInstance provide(
        BootstrapConfig bootstrapConfig,
        ServerConfig serverConfig,
        ConfiguredReplicationConnector configuredReplicationConnector,
        HazelcastConfigurator[] configurators,
        LicenceQuery licenceQuery,
        ProductManifest productManifest) throws ConfigException {

        // Runs before the instance is built because it replaces Hazelcast's process-wide default
        // async executor. A null result means Hazelcast keeps its own executor.
        final ExecutorService hazelcastAsyncExecutor = configureThreadPool(serverConfig);

        final Config hazelcastConfig = getHazelcastConfiguration(bootstrapConfig, configurators);

        final long configurationHash = configurationHash(
            serverConfig,
            productManifest);

        // Attributes must be on the config before newHazelcastInstance, because other members read
        // them as this node joins. The hash is computed first because it is published as one of
        // them.
        setAttributes(
            hazelcastConfig,
            serverConfig,
            configuredReplicationConnector,
            configurationHash,
            licenceQuery,
            productManifest);

        final HazelcastInstance instance = Hazelcast.newHazelcastInstance(hazelcastConfig);
        // Registered straight after creation so that the rejections below, which call shutdown,
        // also stop the dedicated pool.
        shutDownAsyncPoolOnInstanceShutdown(instance, hazelcastAsyncExecutor);

        // Check other cluster members have a different name, the same version and a compatible configuration
        for (final Member member : instance.getCluster().getMembers()) {
            if (!member.localMember()) {
                final String otherServerName = member.getAttribute("diffusion.serverName");
                final String otherServerVersion = member.getAttribute("diffusion.serverRelease");
                if (serverConfig.getServerName().equals(otherServerName)) {
                    // Shuts down before throwing so the rejected node leaves the cluster it has
                    // already joined.
                    instance.shutdown();
                    throw new ConfigException(
                        "Server names in a cluster must be unique but " +
                            member + " has an identical server name [" + serverConfig.getServerName() + "]");
                }

                // Only major.minor must match, so "6.10.1" and "6.10.4" can share a cluster. A
                // member without a release attribute yields null here and is rejected.
                if (!getMinorVersion(productManifest.getReleaseString())
                    .equals(getMinorVersion(otherServerVersion))) {
                    instance.shutdown();
                    throw new ConfigException(
                        "Server versions in a cluster must be identical but " +
                            member + " does not match [" + getMinorVersion(productManifest.getReleaseString()) + "]");
                }

                // Reads back the value written by Long.toString in setAttributes. The hash changes
                // with security handlers, topic replication paths and the major.minor release.
                if (configurationHash != Long.decode(member.getAttribute("diffusion.configurationHash"))) {
                    instance.shutdown();
                    throw new ConfigException(
                        "Replication, security or server configuration is incompatible with server " +
                            otherServerName + " [" + member + "]");
                }
            }
        }

        return instance;
    }

    /**
     * Shuts down the Hazelcast async executor when hazelcast is shutdown.
     */
    static void shutDownAsyncPoolOnInstanceShutdown(final HazelcastInstance instance,
                                                    final ExecutorService asyncExecutor) {
        // In HAZELCAST_DEFAULT mode there is no dedicated pool to stop.
        if (asyncExecutor == null) {
            return;
        }
        instance.getLifecycleService().addLifecycleListener(
            event -> {
                if (event.getState() == LifecycleEvent.LifecycleState.SHUTDOWN) {
                    shutDownAsyncPool(asyncExecutor);
                }
            }
        );
    }

    private static Config getHazelcastConfiguration(
        final BootstrapConfig bootstrapConfig,
        final HazelcastConfigurator[] configurators
    ) throws ConfigException {

        // set the logging factory to use slf4j
        System.setProperty("hazelcast.logging.type", "slf4j");

        final Path etcHazelcastXml = bootstrapConfig.getEtcDirectory().resolve("hazelcast.xml");

        InputStream stream;
        try {
            // If etc/hazelcast.xml cannot be opened, Hazelcast's own locator is used instead.
            stream = Files.newInputStream(etcHazelcastXml, StandardOpenOption.READ);
        } catch (IOException ignored) {
            // use the locator in hazelcast to attempt to locate the hazelcast.xml file
            final XmlConfigLocator locator = new XmlConfigLocator();
            locator.locateEverywhere();
            stream = locator.getIn();
        }

        final Config hazelcastConfig = new XmlConfigBuilder(stream).build();
        hazelcastConfig.setClassLoader(HazelcastInstanceProvider.class.getClassLoader());

        // Disable the Hazelcast shutdown hook
        hazelcastConfig.setProperty("hazelcast.shutdownhook.enabled", "false");

        // Set before the configurators run, so a configurator can override these values.
        hazelcastConfig.setProperty(PARTITIONTHREAD_IDLE_STRATEGY_PROPERTY, PARTITIONTHREAD_IDLE_STRATEGY);

        hazelcastConfig.setProperty(RESPONSEQUEUE_IDLE_STRATEGY_PROPERTY, RESPONSEQUEUE_IDLE_STRATEGY);

        // further customize the hazelcast configuration
        for (final HazelcastConfigurator configurator : configurators) {
            configurator.configureNode(hazelcastConfig);
        }

        // If we have a cluster name set then use it
        final String group = ConfigurationUtils.getSystemProperty(HAZELCAST_GROUP_PROPERTY);
        // Applied last, so the group property overrides the cluster name from the XML and from any
        // configurator.
        if (group != null) {
            hazelcastConfig.setClusterName(group);
        }

        return hazelcastConfig;
    }

    /**
     * Depending on configuration initialises:
     * <li>a dedicated fork join pool;
     * <li>a dedicated scheduled executor service to be used for async executions by Hazelcast.
     * @return async executor or {@code null} if the hazelcast default is to be used
     */
    @SuppressWarnings("PMD.CloseResource")
    static ExecutorService configureThreadPool(final ServerConfig serverConfig) {
        // The property value must exactly match a constant name. Any other value throws
        // IllegalArgumentException.
        final HazelcastThreadPoolMode threadPoolMode = HazelcastThreadPoolMode.valueOf(
            ConfigurationUtils.getSystemProperty(
                DIFFUSION_HAZELCAST_THREAD_POOL_MODE_PROPERTY,
                HazelcastThreadPoolMode.DEDICATED_NON_FORK_JOIN.name()));

        final ExecutorService hazelcastAsyncExecutor;
        switch (threadPoolMode) {
            case HAZELCAST_DEFAULT:
                return null;
            case DEDICATED_FORK_JOIN: {
                // Ensure all threads are called something meaningful
                final ForkJoinPool.ForkJoinWorkerThreadFactory factory = fjp -> {
                    final ForkJoinWorkerThread worker = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(fjp);
                    // For server "s1" and pool index 3 this gives "s1-HazelcastDefaultPool-3".
                    worker.setName(String.format("%s-%s-%d",
                        serverConfig.getServerName(), THREAD_POOL_NAME, worker.getPoolIndex()));
                    return worker;
                };

                hazelcastAsyncExecutor = new ForkJoinPool(
                    PARALLELISM,
                    factory,
                    new UncaughtExceptionLogger(),
                    ForkJoinPool.commonPool().getAsyncMode());
                break;
            }
            case DEDICATED_NON_FORK_JOIN: {
                final ThreadFactoryImpl threadFactory =
                    new ThreadFactoryImpl(String.format("%s-%s", serverConfig.getServerName(), THREAD_POOL_NAME));

                final LoggingScheduledThreadPoolExecutor executor =
                    new LoggingScheduledThreadPoolExecutor(THREAD_POOL_NAME, PARALLELISM, threadFactory);

                // Set threads to timeout if they have not been used in a while
                executor.setKeepAliveTime(ASYNC_POOL_KEEP_ALIVE_SECONDS, TimeUnit.SECONDS);
                // With core-thread timeout allowed, idle threads exit after
                // ASYNC_POOL_KEEP_ALIVE_SECONDS, so the pool can shrink to zero threads.
                executor.allowCoreThreadTimeOut(true);
                hazelcastAsyncExecutor = executor;
                break;
            }
            default:
                // Reached only if a constant is added to HazelcastThreadPoolMode without a case
                // here.
                throw new IllegalStateException("Unexpected thread pool mode " + threadPoolMode.name());
        }
        // This is process-wide and applies to every Hazelcast instance in the JVM. It is not
        // reached in HAZELCAST_DEFAULT mode.
        ConcurrencyUtil.setDefaultAsyncExecutor(hazelcastAsyncExecutor);
        return hazelcastAsyncExecutor;
    }

    static void setAttributes(
        final Config hazelcastConfig,
        final ServerConfig serverConfig,
        final ConfiguredReplicationConnector configuredReplicationConnector,
        final long configurationHash,
        final LicenceQuery licenceQuery,
        final ProductManifest productManifest) {

        final String serverName = serverConfig.getServerName();
        hazelcastConfig.setInstanceName(serverName);        

        final ConnectorConfig connectorConfig = configuredReplicationConnector.getConnector();

        final MemberAttributeConfig memberAttributeConfig = hazelcastConfig.getMemberAttributeConfig();

        // A fresh random id on every start, even when the server name is reused.
        memberAttributeConfig.setAttribute("diffusion.id", UUID.randomUUID().toString());
        memberAttributeConfig.setAttribute("diffusion.serverName", serverName);
        memberAttributeConfig.setAttribute("diffusion.serverRelease", productManifest.getReleaseString());

        final ReplicationConfig replicationConfig = serverConfig.getReplication();
        // The external host takes precedence over the connector host. The attribute is omitted
        // when both are null.
        final String host = orDefault(replicationConfig.getExternalHost(), connectorConfig.getHost());
        if (host != null) {
            memberAttributeConfig.setAttribute(
                "diffusion.host",
                host);
        }

        // The external port takes precedence over the connector port.
        memberAttributeConfig.setAttribute(
            "diffusion.port",
            Integer.toString(orDefault(
                replicationConfig.getExternalPort(),
                connectorConfig.getPort())));

        memberAttributeConfig.setAttribute(
            "diffusion.configurationHash",
            Long.toString(configurationHash));

        memberAttributeConfig.setAttribute(
            "diffusion.softLimit",
            Integer.toString(licenceQuery.getSoftConnectionLimit()));
        memberAttributeConfig.setAttribute(
            "diffusion.hardLimit",
            Integer.toString(licenceQuery.getHardConnectionLimit()));
        memberAttributeConfig.setAttribute(
            "diffusion.softRemoteLimit",
            Integer.toString(licenceQuery.getRemoteSoftConnectionLimit()));
        memberAttributeConfig.setAttribute(
            "diffusion.hardRemoteLimit",
            Integer.toString(licenceQuery.getRemoteHardConnectionLimit()));
    }

    @Override
    public boolean hasLifecycle(Class<?> type) {
        // Returning true for every type makes the container call stop.
        return true;
    }

    /**
     * Handle extra actions upon the stop of the container.
     *
     * @param component component to stop.
     */
    @Override
    public void stop(Object component) {
        // The instance may already be down, for example after a rejection in provide. That case is
        // only traced.
        try {
            ((HazelcastInstance) component).shutdown();
        } catch (HazelcastInstanceNotActiveException e) {
            LoggerFactory.getLogger(HazelcastInstanceNotActiveException.class).trace("Hazelcast already shutdown", e);
        }
        // The provider holds no executor, so the process-wide default is read back instead. The
        // lifecycle listener may already have shut it down, and shutting down an executor service
        // again has no further effect.
        final Executor hazelcastAsyncExecutor = ConcurrencyUtil.getDefaultAsyncExecutor();
        // The common pool is never shut down here, only a dedicated pool.
        if (hazelcastAsyncExecutor instanceof ExecutorService execSvc
            && hazelcastAsyncExecutor != ForkJoinPool.commonPool() // Dedicated pool should have been configured
        ) {
            shutDownAsyncPool(execSvc);
        }
    }

    /**
     * Shuts down the executor service. Waits for a {@link CommonThreadPools#THREAD_JOIN_TIMEOUT_MS} time after which it
     * triggers forced shutdown - any remaining tasks will return immediately with cancelled status.
     * @param executorService to be shut down
     */
    private static void shutDownAsyncPool(final ExecutorService executorService) {
        executorService.shutdown();
        try {
            // First a graceful wait, then interrupt the workers and wait again, so this can block
            // for up to twice THREAD_JOIN_TIMEOUT_MS.
            if (!executorService.awaitTermination(CommonThreadPools.THREAD_JOIN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                executorService.shutdownNow();
                if (!executorService.awaitTermination(CommonThreadPools.THREAD_JOIN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    I18nLogger.getLogger(HazelcastInstanceProvider.class).warn(
                        "THREAD_POOL_NOT_STOPPING",
                        THREAD_POOL_NAME,
                        CommonThreadPools.THREAD_JOIN_TIMEOUT_MS);
                }
            }
        } catch (final InterruptedException e) {
            // If interrupted while waiting, the pool is forced down without a second wait.
            executorService.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns the optional value if it is not null, otherwise the default.
     *
     * @param optional the optional value
     * @param d default value
     * @return optional value or default
     */
    private static <T> T orDefault(final T optional, final T d) {
        return optional != null ? optional : d;
    }

    /**
     * Calculates a hash of the configuration of this server. This hash is compared with other members of the Hazelcast
     * cluster as they all must have identical compatible configurations.
     * <em>Only changes that guarantee compatibility between servers may be made to the hashing algorithm.</em>
     */
    static long configurationHash(
        final ServerConfig serverConfig,
        final ProductManifest productManifest) {

        // These bytes are the hash input, so any change to what is written, or in what order,
        // makes this server incompatible with servers that write the old layout.
        final IBytesOutputStream canonical = IBytesOutputStreamImpl.forThread();

        // helper for writing null-terminated strings
        final Consumer<? super String> collectString = s -> {
            // The zero terminator separates strings, so ("ab","c") and ("a","bc") produce
            // different bytes.
            canonical.utf8Encode(s);
            canonical.write(0);
        };

        final List<AuthenticationHandlerConfig> authHandlers = serverConfig.getSecurity().getAuthenticationHandlers();
        // Handlers are hashed in list order, so the same handlers in another order are
        // incompatible. Handler types other than these three add nothing.
        authHandlers.forEach(handler -> {
            if (handler instanceof ControlAuthenticationHandlerConfig controlConfig) {
                collectString.accept(ControlAuthenticationHandlerConfig.class.getSimpleName());
                collectString.accept(controlConfig.getHandlerName());
            } else if (handler instanceof ServerAuthenticationHandlerConfig svrConfig) {
                collectString.accept(ServerAuthenticationHandlerConfig.class.getSimpleName());
                collectString.accept(svrConfig.getClassName());
            } else if (handler instanceof SystemAuthenticationHandlerConfig sysConfig) {
                collectString.accept(SystemAuthenticationHandlerConfig.class.getSimpleName());
                collectString.accept(sysConfig.getHashScheme());
            }
        });

        final ReplicationConfig replicationConfig = serverConfig.getReplication();
        final TopicReplicationConfig topicReplication = replicationConfig.getTopicReplication();
        if (topicReplication.isEnabled()) {
            // Sorted so that path order in the configuration does not affect the hash. Excluded
            // paths are written before included paths.
            topicReplication.getExcludedPaths().stream().sorted().forEach(collectString);
            topicReplication.getIncludedPaths().stream().sorted().forEach(collectString);
        } else {
            // Disabled replication contributes a single zero byte.
            canonical.write(0);
        }

        // Patch releases hash the same, e.g. "6.10.3" contributes "6.10".
        collectString.accept(getMinorVersion(productManifest.getReleaseString()));

        final byte[] bytes = canonical.toByteArray();
        return HashUtil.MurmurHash3_x64_64(bytes, 0, bytes.length);
    }

    /**
     * Extracts a major.minor value for a version string.
     * @param releaseString the release string
     * @return the major.minor value for comparison with other servers
     */
    static String getMinorVersion(final String releaseString) {
        if (releaseString == null) {
            return null;
        }
        return Stream
            .of(releaseString.split("\\.", 3))
            .limit(2)
            .collect(Collectors.joining("."));
    }

    private enum HazelcastThreadPoolMode {
        HAZELCAST_DEFAULT,
        DEDICATED_FORK_JOIN,
        DEDICATED_NON_FORK_JOIN
    }
}
