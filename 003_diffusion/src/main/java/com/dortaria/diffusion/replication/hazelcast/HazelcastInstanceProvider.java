package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.cluster.Member;
import com.hazelcast.config.Config;
import com.hazelcast.config.MemberAttributeConfig;
import com.hazelcast.config.XmlConfigBuilder;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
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
import com.dortaria.diffusion.manifest.ProductManifest;
import com.dortaria.diffusion.util.concurrent.threads.LoggingScheduledThreadPoolExecutor;
import com.dortaria.diffusion.util.concurrent.threads.ThreadFactoryImpl;
import com.dortaria.diffusion.util.concurrent.threads.UncaughtExceptionLogger;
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
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;

/**
 * Hazelcast instance provider.
 */
@Immutable
public final class HazelcastInstanceProvider extends ProviderAdapter {

    private static final String DIFFUSION_HAZELCAST_THREAD_POOL_MODE_PROPERTY = "diffusion.hazelcast.thread_pool_mode";

    // parallelism of the dedicated Hazelcast thread pool, at least 2
    static private final int PARALLELISM = Math.max(2, Integer.getInteger(
        "diffusion.hazelcast.thread_pool_parallelism",
        ForkJoinPool.getCommonPoolParallelism()));
    // suffix for local thread pools
    static private final String THREAD_POOL_NAME = "HazelcastDefaultPool";

    /**
     * Idle strategies for the Hazelcast partition threads and response queue.
     * Each can be overridden by its own system property, otherwise the
     * Diffusion default idle strategy is used.
     */
    private static final String PARTITIONTHREAD_IDLE_STRATEGY_PROPERTY =
        "hazelcast.operation.partitionthread.idlestrategy";
    private static final String RESPONSEQUEUE_IDLE_STRATEGY_PROPERTY =
        "hazelcast.operation.responsequeue.idlestrategy";
    /**
     * Both Hazelcast idle strategy properties fall back on this shared default. A value already
     * set for either Hazelcast property wins. All three are read once at class load.
     */
    private static final String DEFAULT_IDLE_STRATEGY = System.getProperty(
        "diffusion.hazelcast.idlestrategy",
        "backoff,1,1,10000,500000");
    private static final String PARTITIONTHREAD_IDLE_STRATEGY = System.getProperty(
        PARTITIONTHREAD_IDLE_STRATEGY_PROPERTY,
        DEFAULT_IDLE_STRATEGY);
    private static final String RESPONSEQUEUE_IDLE_STRATEGY = System.getProperty(
        RESPONSEQUEUE_IDLE_STRATEGY_PROPERTY,
        DEFAULT_IDLE_STRATEGY);

    /**
     * Type of ThreadPool to use for Hazelcast async operations etc.
     */
    private enum HazelcastThreadPoolMode {
        /** Use Hazelcast default ForkJoin pool, which is shared by the JVM */
        HAZELCAST_DEFAULT,
        /** (Default) Use Diffusion's own dedicated per-instance ForkJoin pool */
        DEDICATED_FORK_JOIN,
        /** Use Diffusion's own dedicated per-instance ThreadPoolExecutor */
        DEDICATED_NON_FORK_JOIN
    }

    /**
     * Create hazelcast instance.
     * @param bootstrapConfig The bootstrap configuration
     * @param serverConfig The server configuration
     * @param configuredReplicationConnector The replication connector
     * @param configurators The Hazelcast configurators
     * @param licenceQuery The licence query
     * @param productManifest The product manifest
     * @return The hazelcast instance
     * @throws ConfigException
     *             If there is something wrong with the server configuration.
     */
    public static HazelcastInstance provide(
            BootstrapConfig bootstrapConfig,
            ServerConfig serverConfig,
            ConfiguredReplicationConnector configuredReplicationConnector,
            HazelcastConfigurator[] configurators,
            LicenceQuery licenceQuery,
            ProductManifest productManifest)
        throws ConfigException {
        // Must run before the instance is created so the async executor is in place when Hazelcast
        // starts. The executor is a JVM-wide setting, shared by every instance in the process.
        configureThreadPool(serverConfig);
        final Config hazelcastConfig = getHazelcastConfiguration(bootstrapConfig, configurators);
        // The hash is computed first because setAttributes publishes it as a member attribute.
        long configurationHash = configurationHash(serverConfig, productManifest);

        setAttributes(hazelcastConfig, serverConfig, configuredReplicationConnector, configurationHash, licenceQuery, productManifest);

        final HazelcastInstance instance = Hazelcast.newHazelcastInstance(hazelcastConfig);
        // Only members visible straight after joining are checked. On any mismatch, the local
        // instance is shut down before throwing so it does not stay in the cluster.
        for (Member member : instance.getCluster().getMembers()) {
            if (!member.localMember()) {
                final String otherServerName = member.getAttribute("diffusion.serverName");
                final String otherServerVersion = member.getAttribute("diffusion.serverRelease");

                // A member without a server name attribute yields null here and never matches.
                if (serverConfig.getServerName().equals(otherServerName)) {
                    instance.shutdown();
                    throw new ConfigException(
                        "Server names in a cluster must be unique but "
                        + member
                        + " has an identical server name [" + serverConfig.getServerName()
                        + "]");
                }

                // The configuration hash is computed from the major.minor version only
                if (!getMinorVersion(productManifest.getReleaseString()).equals(getMinorVersion(otherServerVersion))) {
                    // Reached when the major.minor versions differ. "6.8.1" and "6.8.3" both give
                    // "6.8" and pass. A member with no release attribute gives null and always
                    // fails.
                    instance.shutdown();
                    throw new ConfigException(
                        "Server versions in a cluster must be identical but "
                        + member
                        + " does not match [" + getMinorVersion(productManifest.getReleaseString())
                        + "]");
                }


                // The hash was published with Long.toString, so it can be negative. Long.decode
                // reads the sign back.
                if (configurationHash != Long.decode(member.getAttribute("diffusion.configurationHash"))) {
                    instance.shutdown();
                    throw new ConfigException(
                        "Replication, security or server configuration is incompatible with server "
                        + otherServerName
                        + " ["
                        + member
                        + "]");
                }
            }
        }

        return instance;
    }

    /**
     * Construct the Hazelcast configuration.
     *
     * @param bootstrapConfig The bootstrap configuration
     * @param configurators The Hazelcast configurator to apply additional configuration
     * @return The Hazelcast configuration
     * @throws ConfigException If an error occurs configuring Hazelcast
     */
    private static Config getHazelcastConfiguration(
            BootstrapConfig bootstrapConfig,
            HazelcastConfigurator[] configurators) throws ConfigException {
        InputStream in;
        // This is a JVM-wide property. It is set before any Hazelcast config is built so Hazelcast
        // logs through SLF4J.
        System.setProperty("hazelcast.logging.type", "slf4j");
        // prefer the /etc folder for hazelcast.xml
        Path etcHazelcastXml = bootstrapConfig.getEtcDirectory().resolve("hazelcast.xml");
        // Any IOException, including a missing file, falls back to Hazelcast's own search for its
        // XML config.
        try {
            in = Files.newInputStream(etcHazelcastXml, StandardOpenOption.READ);
        }
        catch (final IOException e) {
            final XmlConfigLocator locator = new XmlConfigLocator();
            locator.locateEverywhere();
            in = locator.getIn();
        }

        final Config hazelcastConfig = new XmlConfigBuilder(in).build();
        // Classes that Hazelcast loads by name, such as the merge policy named in
        // GlobalHandlerMapConfigurator, are resolved with this loader.
        hazelcastConfig.setClassLoader(HazelcastInstanceProvider.class.getClassLoader());
        // Disabled so shutdown goes through stop() rather than through Hazelcast's own JVM
        // shutdown hook.
        hazelcastConfig.setProperty("hazelcast.shutdownhook.enabled", "false");
        // Set after the XML is read, so these values override any given in hazelcast.xml.
        hazelcastConfig.setProperty(PARTITIONTHREAD_IDLE_STRATEGY_PROPERTY, PARTITIONTHREAD_IDLE_STRATEGY);
        hazelcastConfig.setProperty(RESPONSEQUEUE_IDLE_STRATEGY_PROPERTY, RESPONSEQUEUE_IDLE_STRATEGY);
        // Configurators run after the XML is loaded, so configureMap starts from the map settings
        // the XML defines.
        for (HazelcastConfigurator configurator : configurators) {
            configurator.configureNode(hazelcastConfig);
        }

        // Applied last, so hazelcast.group overrides both the XML cluster name and any
        // configurator.
        final String group = System.getProperty("hazelcast.group");
        if (group != null) {
            hazelcastConfig.setClusterName(group);
        }

        return hazelcastConfig;
    }

    /**
     * Configure the available Hazelcast thread pool.
     *
     * @param serverConfig Server configuration
     */
    private static void configureThreadPool(final ServerConfig serverConfig) {
        // valueOf is case-sensitive and throws IllegalArgumentException for anything but an exact
        // constant name.
        final HazelcastThreadPoolMode threadPoolMode = HazelcastThreadPoolMode.valueOf(
            System.getProperty(DIFFUSION_HAZELCAST_THREAD_POOL_MODE_PROPERTY,
                HazelcastThreadPoolMode.DEDICATED_FORK_JOIN.name()
            )
        );

        final ExecutorService hazelcastAsyncExecutor;
        switch (threadPoolMode) {
            case HAZELCAST_DEFAULT:
                // leave the Hazelcast default executor in place
                return;
            case DEDICATED_FORK_JOIN: {
                // A server "server1" with pool index 3 gets a worker thread named
                // "server1-HazelcastDefaultPool-3".
                final ForkJoinPool.ForkJoinWorkerThreadFactory factory = fjp -> {
                    final ForkJoinWorkerThread worker = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(fjp);
                    worker.setName(String.format("%s-%s-%d",
                        serverConfig.getServerName(),
                        THREAD_POOL_NAME,
                        Integer.valueOf(worker.getPoolIndex())));
                    return worker;
                };
                // The async mode is copied from the common pool, so task ordering matches the
                // shared pool this replaces.
                hazelcastAsyncExecutor = new ForkJoinPool(
                    PARALLELISM,
                    factory,
                    new UncaughtExceptionLogger(),
                    ForkJoinPool.commonPool().getAsyncMode());
                break;
            }
            case DEDICATED_NON_FORK_JOIN: {
                final ThreadFactoryImpl threadFactory = new ThreadFactoryImpl(
                    String.format("%s-%s", serverConfig.getServerName(), THREAD_POOL_NAME));
                hazelcastAsyncExecutor = new LoggingScheduledThreadPoolExecutor(
                    THREAD_POOL_NAME, PARALLELISM, threadFactory);
                break;
            }
            // Unreachable while every constant has a case. Any other name has already been
            // rejected by valueOf.
            default:
                throw new IllegalStateException("Unexpected thread pool mode " + threadPoolMode.name());
        }
        // This is a static setting, so the last call wins if the JVM creates more than one
        // instance.
        ConcurrencyUtil.setDefaultAsyncExecutor(hazelcastAsyncExecutor);
    }

    /**
     * Set attributes on the given member configuration.
     */
    /* package */
    static void setAttributes(
        Config hazelcastConfig,
        ServerConfig serverConfig,
        ConfiguredReplicationConnector configuredReplicationConnector,
        long configurationHash,
        LicenceQuery licenceQuery, ProductManifest productManifest)
    {
        final String serverName = serverConfig.getServerName();
        // The Hazelcast instance name is the server name, as used by the uniqueness check in
        // provide.
        hazelcastConfig.setInstanceName(serverName);

        final ConnectorConfig connectorConfig = configuredReplicationConnector.getConnector();
        final MemberAttributeConfig memberAttributeConfig = hazelcastConfig.getMemberAttributeConfig();
        // A new random id is used on every start, so a restarted server appears with a new id even
        // under the same name.
        memberAttributeConfig.setAttribute("diffusion.id", UUID.randomUUID().toString());
        memberAttributeConfig.setAttribute("diffusion.serverName", serverName);
        memberAttributeConfig.setAttribute("diffusion.serverRelease", productManifest.getReleaseString());

        ReplicationConfig replicationConfig = serverConfig.getReplication();
        // The external host wins over the connector host. The attribute is left out when both are
        // null.
        final String host = orDefault(replicationConfig.getExternalHost(), connectorConfig.getHost());
        if (host != null) {
            memberAttributeConfig.setAttribute("diffusion.host", host);
        }
        // The port is always set. With no external port and a connector on 8080, this writes
        // "8080".
        memberAttributeConfig.setAttribute(
            "diffusion.port",
            Integer.toString(orDefault(replicationConfig.getExternalPort(), Integer.valueOf(connectorConfig.getPort())).intValue()));
        // Written in decimal and read back with Long.decode when other members join.
        memberAttributeConfig.setAttribute("diffusion.configurationHash", Long.toString(configurationHash));
        memberAttributeConfig.setAttribute("diffusion.softLimit", Integer.toString(licenceQuery.getSoftConnectionLimit()));
        memberAttributeConfig.setAttribute("diffusion.hardLimit", Integer.toString(licenceQuery.getHardConnectionLimit()));
        memberAttributeConfig.setAttribute("diffusion.softRemoteLimit", Integer.toString(licenceQuery.getRemoteSoftConnectionLimit()));
        memberAttributeConfig.setAttribute("diffusion.hardRemoteLimit", Integer.toString(licenceQuery.getRemoteHardConnectionLimit()));
    }

    @Override
    public boolean hasLifecycle(final Class<?> type) {
        // we only provide lifecycle
        return true;
    }

    @Override
    public void stop(final Object component) {
        ((HazelcastInstance) component).shutdown();

        // Disposal of HazelcastInstance should also tear down the thread pool
        final Executor hazelcastAsyncExecutor = ConcurrencyUtil.getDefaultAsyncExecutor();
        // The executor is fetched after the instance shuts down. The common pool is never shut
        // down. The isShutdown check skips an executor already stopped by another instance, and
        // shutdownNow interrupts running tasks.
        if ((hazelcastAsyncExecutor instanceof ExecutorService)) {
            final ExecutorService executorService = (ExecutorService) hazelcastAsyncExecutor;
            if (executorService != ForkJoinPool.commonPool() && !executorService.isShutdown()) {
                executorService.shutdownNow();
            }
        }
    }

    /**
     * Provides a default value.
     * @param optional any optional value
     * @param d the default value
     * @param <T> the type of data
     * @return the optional value if not null, otherwise the default value
     */
    private static <T> T orDefault(T optional, T d) {
        return optional != null ? optional : d;
    }

    /**
     * Calculates a number which changes if any of the following change in the configuration:
     * <ul>
     *     <li>The authentication and security configuration</li>
     *     <li>The topic replication configuration</li>
     *     <li>The product manifest release version</li>
     * </ul>
     * Note that for the purposes of configuration hashing, the release version is compared up to the first two dot digits: e.g. "5.0"
     *
     * @param serverConfig the server configuration
     * @param productManifest the product manifest
     * @return hash value which only changes if relevant config changes
     */
    /* package */ static long configurationHash(ServerConfig serverConfig, ProductManifest productManifest) {
        final IBytesOutputStream canonical = IBytesOutputStreamImpl.forThread();
        // Each string is followed by a 0 byte so neighbours cannot run together: "ab","c" and
        // "a","bc" encode differently.
        final Consumer<? super String> collectString = s -> {
            canonical.utf8Encode(s);
            canonical.write(0);
        };

        final List<AuthenticationHandlerConfig> authHandlers =
            serverConfig.getSecurity().getAuthenticationHandlers();
        // Handlers are hashed in list order, so reordering them changes the hash. Handlers of
        // other types add nothing.
        authHandlers.forEach(handler -> {
            if (handler instanceof ControlAuthenticationHandlerConfig) {
                collectString.accept(ControlAuthenticationHandlerConfig.class.getSimpleName());
                collectString.accept(((ControlAuthenticationHandlerConfig) handler).getHandlerName());
            }
            else if (handler instanceof ServerAuthenticationHandlerConfig) {
                collectString.accept(ServerAuthenticationHandlerConfig.class.getSimpleName());
                collectString.accept(((ServerAuthenticationHandlerConfig) handler).getClassName());
            }
            else if (handler instanceof SystemAuthenticationHandlerConfig) {
                collectString.accept(SystemAuthenticationHandlerConfig.class.getSimpleName());
                collectString.accept(((SystemAuthenticationHandlerConfig) handler).getHashScheme());
            }
        });

        final ReplicationConfig replicationConfig = serverConfig.getReplication();
        final TopicReplicationConfig topicReplication = replicationConfig.getTopicReplication();
        if (topicReplication.isEnabled()) {
            // Paths are sorted so their order in the configuration does not change the hash.
            // Excluded paths are written before included ones.
            topicReplication.getExcludedPaths().stream().sorted().forEach(collectString);
            topicReplication.getIncludedPaths().stream().sorted().forEach(collectString);
        }
        else {
            // With replication disabled, a single 0 byte stands in for the path lists.
            canonical.write(0);
        }

        // only the major.minor version takes part in the hash
        collectString.accept(getMinorVersion(productManifest.getReleaseString()));

        final byte[] bytes = canonical.toByteArray();
        // A 64-bit MurmurHash3 over the canonical bytes. Equal relevant configuration gives an
        // equal hash on every member.
        return HashUtil.MurmurHash3_x64_64(bytes, 0, bytes.length);
    }

    /**
     * @param s the release string
     * @return The release string excluding the patch level
     */
    /* package */
    static String getMinorVersion(String s) {
        if (s == null) {
            return null;
        }
        return Stream.of(s.split("\\.", 3)).limit(2).collect(Collectors.joining("."));
    }
}
