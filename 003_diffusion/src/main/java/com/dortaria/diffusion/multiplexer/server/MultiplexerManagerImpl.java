/*
 * Builds a fixed set of server multiplexers from the configuration and hands them out one after
 * another through nextMultiplexer. Each multiplexer gets its own shard of every connector's
 * session class statistics, its own latency recorder, a registered management bean and a progress
 * monitor. The multiplexers and monitors share the background thread pool. start and stop run over
 * the multiplexers and monitors in the order they were built. Broadcasts, event recording and the
 * map operations go to all multiplexers. mapAsync evaluates a function against each included
 * multiplexer's state and gathers the results in array order on the background pool; map blocks on
 * that with a timeout.
 */
package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.api.config.MultiplexerConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.messagequeue.SessionClassStatistics;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.impl.LoggingMultiplexerReporter;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.lockfree.LockFreeMultiplexer;
import com.dortaria.diffusion.multiplexer.server.subscription.SubscriptionFilters;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link MultiplexerManager}.
 *
 * <p>
 * Each multiplexer has streams assigned in a round-robin fashion.
 *
 */
@ThreadSafe
public final class MultiplexerManagerImpl
    implements MultiplexerManager, MultiplexerManagerMXBean, Startable {

    /* package */ static final int DEFAULT_BLOCKING_REQUEST_TIMEOUT = Integer.getInteger(
            "diffusion.multiplexer.blockingTimeout", 30_000);

    /**
     * Index i holds the multiplexer named "multiplexer" followed by i + 1. The length is fixed by
     * the configured size, and this order sets both the fan-out order and the order of map
     * results.
     */
    private final ServerMultiplexerImpl[] multiplexers;
    /**
     * A list view backed by the array, so it shows the entries filled in later by the constructor
     * without copying them.
     */
    private final List<ServerMultiplexer> multiplexerList;
    /**
     * Holds each multiplexer followed directly by its progress monitor; start and stop both walk
     * this list in the same order.
     */
    private final List<Startable> lifecycleOperations = new ArrayList<>();
    /**
     * Built over the filled array, so every multiplexer created by the constructor is in the
     * rotation.
     */
    private final LoadBalancerAlgorithm<ServerMultiplexerImpl> loadBalancer;
    private final MultiplexerDiagnostics diagnosticReporter;
    /**
     * The limit that map waits for mapAsync to finish.
     */
    private final long blockingTimeoutMillis;

    /**
     * Shared by the progress monitors and by doMapAsync, which collects results on it.
     */
    private final ScheduledExecutorService backgroundThreadPool;

    /**
     * Constructor.
     *
     * @param serverConfig the {@link ServerConfig}
     * @param serverThreadPools the {@link ServerThreadPools}
     * @param management the {@link ManagementService}
     * @param authorisation authorisation to check
     * @param diagnosticReporter diagnostic reporter
     * @param serviceLocator the service locator to use
     * @param subscriptionFilters the subscription filter applier
     * @param globalSessionMetrics the global session metrics
     * @param branchMappingQuery the branch mapping query
     * @param topicTree the topic tree
     */
    public MultiplexerManagerImpl(
        ServerConfig serverConfig,
        ServerThreadPools serverThreadPools,
        ManagementService management,
        Authorisation authorisation,
        MultiplexerDiagnostics diagnosticReporter,
        OneWayServiceLocator serviceLocator,
        SubscriptionFilters subscriptionFilters,
        SessionMetrics globalSessionMetrics,
        BranchMappingQuery branchMappingQuery,
        TopicTree topicTree) {
        // The timeout comes from the system property diffusion.multiplexer.blockingTimeout, and is
        // 30000 ms when the property is unset.
        this(
            serverConfig.getMultiplexerConfiguration(),
            serverConfig.getConnectors(),
            serverThreadPools,
            management,
            authorisation,
            diagnosticReporter,
            serviceLocator,
            subscriptionFilters,
            globalSessionMetrics,
            branchMappingQuery,
            topicTree,
            DEFAULT_BLOCKING_REQUEST_TIMEOUT);
    }

    /**
     * Constructor.
     *
     * @param config the multiplexer configuration
     * @param connectorConfigs the connectors currently configured
     * @param threadPools the thread pools
     * @param managementService the {@link ManagementService}
     * @param authorisation authorisation to check
     * @param diagnosticReporter diagnostic reporter
     * @param serviceLocator the {@link OneWayServiceLocator}
     * @param subscriptionFilters the subscription filter applier
     * @param globalSessionMetrics the global session metrics
     * @param branchMappingQuery the branch mapping query
     * @param topicTree the topic tree
     * @param blockingTimeoutMillis the timeout to use for blocking read requests
     */
    /* package private */ MultiplexerManagerImpl(
            MultiplexerConfig config,
            List<? extends SessionConfig> connectorConfigs,
            ServerThreadPools threadPools,
            ManagementService managementService,
            Authorisation authorisation,
            MultiplexerDiagnostics diagnosticReporter,
            OneWayServiceLocator serviceLocator,
            SubscriptionFilters subscriptionFilters,
            SessionMetrics globalSessionMetrics,
            BranchMappingQuery branchMappingQuery,
            TopicTree topicTree,
            int blockingTimeoutMillis) {

        this.diagnosticReporter = diagnosticReporter;
        this.blockingTimeoutMillis = blockingTimeoutMillis;
        this.multiplexers = new ServerMultiplexerImpl[config.getSize()];
        // The view is taken while the array is still empty; it works because it reads the array,
        // which the loop fills.
        this.multiplexerList = Arrays.asList(multiplexers);

        long latencyThreshold = config.getLatencyWarning();

        backgroundThreadPool = threadPools.getBackgroundThreadPool();

        // One statistics object per configured connector, keyed by its SessionConfig; connectors
        // that are equal under equals share one entry.
        final Map<SessionConfig, SessionClassStatistics> sessionClassStatistics = new HashMap<>();
        connectorConfigs.forEach(
            connectorConfig -> sessionClassStatistics.put(connectorConfig, new SessionClassStatistics()));

        // Each pass builds one multiplexer. newMultiplexerShard gives each multiplexer a separate
        // shard of every connector's statistics instead of sharing one object.
        for (int i = 0; i < multiplexers.length; i++) {
            // Get a multiplexer shard of the session class statistics
            final Map<
                SessionConfig,
                SessionClassStatistics.MultiplexerSessionClassStatistics
                > multiplexerSessionClassStatistics =
                sessionClassStatistics
                    .entrySet()
                    .stream()
                    .collect(
                        Collectors.toMap(
                            Map.Entry::getKey,
                            sessionClassStatistic -> sessionClassStatistic.getValue().newMultiplexerShard()
                            )
                        );

            // Create the multiplexer
            final String multiplexerName = String.format("multiplexer%d", i + 1);
            // Each multiplexer gets its own recorder, which uses the configured latency warning as
            // its threshold.
            final MultiplexerRecorder recorder =
                new MultiplexerRecorder(LoggingMultiplexerReporter.INSTANCE, latencyThreshold);
            final ServerMultiplexerImpl multiplexer =
                ServerMultiplexerImpl.create(
                    multiplexerName,
                    config.getMaximumEventQueueSize(),
                    threadPools,
                    recorder,
                    multiplexerSessionClassStatistics,
                    authorisation,
                    serviceLocator,
                    subscriptionFilters,
                    globalSessionMetrics,
                    branchMappingQuery,
                    topicTree,
                    diagnosticReporter);

            // Registered under type "Multiplexer" with the multiplexer's name, for example
            // "multiplexer1" when i is 0.
            MultiplexerMXBeanImpl bean =
                    new MultiplexerMXBeanImpl(multiplexer, latencyThreshold, diagnosticReporter);
            managementService.register(bean, MultiplexerMXBean.class, "Multiplexer", multiplexerName);

            // The slot must be filled before the load balancer is created after the loop.
            multiplexers[i] = multiplexer;
            lifecycleOperations.add(multiplexer);
            // Create a monitor for the dispatcher threads
            lifecycleOperations.add(
                new MultiplexerProgressMonitor(
                    backgroundThreadPool,
                    multiplexer,
                    config.getMonitorPeriod()));
        }
        // Created only after the loop, so it sees a fully populated array.
        this.loadBalancer = new RoundRobinAlgorithm<>(multiplexers);
    }

    @Override
    public void start() {
        // Each multiplexer starts before its monitor, and multiplexer1 starts before multiplexer2.
        lifecycleOperations.forEach(Startable::start);
    }

    @Override
    public void stop() {
        // Stops in the same order as start, not in reverse.
        lifecycleOperations.forEach(Startable::stop);
    }

    @Override
    public ServerMultiplexer nextMultiplexer() {
        return loadBalancer.next();
    }

    @Override
    public int getNumberOfMultiplexers() {
        return multiplexers.length;
    }

    @Override
    public String diagnosticReport() {
        // Blocks through map. Each state is cast to the implementation type that the reporter
        // accepts, and the per-multiplexer reports are joined with a blank line between them.
        final List<String> results =
            map(s -> diagnosticReporter.createReport((ServerMultiplexerStateImpl) s));
        return results.stream().collect(Collectors.joining("\n\n"));
    }

    @Override
    public void broadcast(BroadcastMultiplexerEvent event) {
        // The same event instance is queued on every multiplexer.
        for (Multiplexer m: multiplexers) {
            m.enqueueEvent(event);
        }
    }

    @Override
    public <R> List<R> map(Function<? super ServerMultiplexerState, ? extends R> transform) {
        // Waits at most blockingTimeoutMillis for the gathered results.
        return ServerMultiplexerImpl.blockForResult(mapAsync(transform), blockingTimeoutMillis);
    }

    @Override
    public <R> CompletableFuture<List<R>> mapAsync(
            final Function<? super ServerMultiplexerState, ? extends R> transform,
            final Predicate<ServerMultiplexer> include) {

        // Prevent deadlock by redispatching
        final Thread currentThread = Thread.currentThread();
        // If the caller is running on one of the multiplexer threads, the work is moved off that
        // thread before any waiting happens.
        for (ServerMultiplexerImpl m : multiplexers) {
            if (currentThread.equals(m.getMultiplexerThread())) {
                // The caller gets this future straight away; it is completed later with the
                // outcome of the moved work, whether a value or an exception.
                final CompletableFuture<List<R>> result = new CompletableFuture<>();
                m.dispatchInNonMultiplexerThread(() -> {
                    final CompletableFuture<List<R>> cf = doMapAsync(transform, include);
                    cf.whenComplete((r, e) -> {
                        if (e != null) {
                            result.completeExceptionally(e);
                        }
                        else {
                            result.complete(r);
                        }
                    });
                });
                return result;
            }
        }

        // The caller is not on a multiplexer thread, so the work can go ahead directly.
        return doMapAsync(transform, include);
    }

    private <R> CompletableFuture<List<R>> doMapAsync(
            final Function<? super ServerMultiplexerState, ? extends R> transform,
            final Predicate<ServerMultiplexer> include) {

        // Filtering keeps array order, and excluded multiplexers are absent from the list. For
        // example, if only the first and third of three multiplexers pass, the list has two
        // entries in that order.
        final CompletableFuture<R>[] results =
                Arrays.stream(multiplexers)
                    .filter(include)
                    .map(m -> m.evaluateFunction(transform))
                    .toArray(CompletableFuture[]::new);

        // allOf completes once every future has completed. With no included multiplexers it
        // completes at once, giving an empty list. If any evaluation fails, the returned future
        // completes exceptionally.
        return CompletableFuture
            .allOf(results)
            // Transfer to background thread pool for dispatch otherwise the first multiplexer will have to execute
            // the callbacks after 'join'
            .thenApplyAsync(
                ignored ->
                    Arrays.stream(results)
                        .map(CompletableFuture::join)
                        .collect(Collectors.toList()),
                backgroundThreadPool);
    }

    /**
     * A fresh view over the same array, typed as the lock-free base class, for code in this
     * package.
     */
    List<LockFreeMultiplexer<?>> getMultiplexers() {
        return Arrays.asList(multiplexers);
    }

    @Override
    public void startEventDiagnosticRecording(long milliseconds) {
        // Each multiplexer records for the given number of milliseconds.
        for (ServerMultiplexerImpl m : multiplexers) {
            m.startEventRecording(milliseconds);
        }
    }

    @Override
    public void stopEventDiagnosticRecording() {
        for (ServerMultiplexerImpl m : multiplexers) {
            m.endEventRecording();
        }
    }

    @Override
    public List<ServerMultiplexer> multiplexers() {
        // Returns the same array-backed list on every call.
        return multiplexerList;
    }

}
