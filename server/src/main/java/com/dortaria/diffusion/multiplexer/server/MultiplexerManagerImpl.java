/*
 * Builds a fixed number of server multiplexers from configuration and hands them out to sessions
 * in round-robin order. Each multiplexer gets its own per-connector statistics shard, a registered
 * management bean and a progress monitor. start and stop drive the multiplexers and monitors
 * together. broadcast and the event-recording calls loop over every multiplexer. map and mapAsync
 * evaluate a function against each multiplexer's state and gather the results on the background
 * pool, moving the work off a multiplexer thread when called from one.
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
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.utils.ConfigurationUtils;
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
 * Multiplexer manager implementation that creates the configured number of multiplexers and balances sessions
 * across them.
 *
 */

@ThreadSafe
public final class MultiplexerManagerImpl implements MultiplexerManager, MultiplexerManagerMXBean, Startable {
  /** Override default timeout value (in milliseconds) via system property. */
  static final int DEFAULT_BLOCKING_REQUEST_TIMEOUT =
      ConfigurationUtils.getIntegerSystemProperty("diffusion.multiplexer.blockingTimeout", 30000);

  /**
   * Filled once in the constructor, where element i holds the multiplexer named multiplexer(i+1).
   */
  private final ServerMultiplexerImpl[] multiplexers;
  /**
   * Fixed-size view backed by the same array, so it lists the multiplexers in array order and
   * cannot grow or shrink.
   */
  private final List<ServerMultiplexer> multiplexerList;
  /**
   * Each multiplexer is followed by its own monitor, so start brings up a multiplexer before the
   * monitor that watches it.
   */
  private final List<Startable> lifecycleOperations = new ArrayList<>();
  private final LoadBalancerAlgorithm<ServerMultiplexerImpl> loadBalancer;
  private final MultiplexerDiagnostics diagnosticReporter;
  /**
   * Passed to blockForResult when map waits for mapAsync to finish.
   */
  private final long blockingTimeoutMillis;
  /**
   * Runs the progress monitors and the step that joins mapAsync results.
   */
  private final ScheduledExecutorService backgroundThreadPool;

  /**
   * Takes the multiplexer and connector settings from the server configuration and uses
   * DEFAULT_BLOCKING_REQUEST_TIMEOUT. That is 30000 ms unless the
   * diffusion.multiplexer.blockingTimeout system property overrides it.
   */
  public MultiplexerManagerImpl(
      ServerConfig serverConfig,
      ServerThreadPools serverThreadPools,
      ManagementService management,
      Authorisation authorisation,
      MultiplexerDiagnostics diagnosticReporter,
      TopicPartitioning topicPartitioning,
      OneWayServiceLocator serviceLocator,
      SubscriptionFilters subscriptionFilters,
      BranchMappingQuery branchMappingQuery,
      TopicTree topicTree) {
    this(
        serverConfig.getMultiplexerConfiguration(),
        serverConfig.getConnectors(),
        serverThreadPools,
        management,
        authorisation,
        diagnosticReporter,
        topicPartitioning,
        serviceLocator,
        subscriptionFilters,
        branchMappingQuery,
        topicTree,
        DEFAULT_BLOCKING_REQUEST_TIMEOUT);
  }

  /* package */ MultiplexerManagerImpl(
      MultiplexerConfig config,
      List<? extends SessionConfig> connectorConfigs,
      ServerThreadPools threadPools,
      ManagementService managementService,
      Authorisation authorisation,
      MultiplexerDiagnostics diagnosticReporter,
      TopicPartitioning topicPartitioning,
      OneWayServiceLocator serviceLocator,
      SubscriptionFilters subscriptionFilters,
      BranchMappingQuery branchMappingQuery,
      TopicTree topicTree,
      int blockingTimeoutMillis) {
    this.diagnosticReporter = diagnosticReporter;
    this.blockingTimeoutMillis = blockingTimeoutMillis;
    // The configured size fixes how many multiplexers this manager has for its whole lifetime.
    multiplexers = new ServerMultiplexerImpl[config.getSize()];
    multiplexerList = Arrays.asList(multiplexers);

    long latencyThreshold = config.getLatencyWarning();

    backgroundThreadPool = threadPools.getBackgroundThreadPool();

    // One statistics object per connector, shared by all multiplexers. Connector configs that are
    // equal as keys collapse to a single entry.
    Map<SessionConfig, SessionClassStatistics> sessionClassStatistics =  new HashMap<>();
    connectorConfigs.forEach(
        connectorConfig -> sessionClassStatistics.put(connectorConfig, new SessionClassStatistics()));

    for (int i = 0; i < multiplexers.length; i++) {
      // Gives this multiplexer a map with the same connector keys, each pointing at a new shard of
      // the shared statistics. For example, with two connectors and three multiplexers, each
      // connector's statistics gets three shards.
      Map<SessionConfig, SessionClassStatistics.MultiplexerSessionClassStatistics> multiplexerSessionClassStatistics =
          sessionClassStatistics.entrySet()
              .stream()
              .collect(
                  Collectors.toMap(
                      Map.Entry::getKey,
                      e -> e.getValue().newMultiplexerShard()));

      // Numbering starts at one, so index 0 is named multiplexer1; the same name is used to
      // register its management bean.
      String multiplexerName = String.format("multiplexer%d", i + 1);
      MultiplexerRecorder recorder = new MultiplexerRecorder(LoggingMultiplexerReporter.INSTANCE, latencyThreshold);
      ServerMultiplexerImpl multiplexer =
          ServerMultiplexerImpl.create(
              multiplexerName,
              config.getMaximumEventQueueSize(),
              threadPools,
              recorder,
              multiplexerSessionClassStatistics,
              authorisation,
              serviceLocator,
              subscriptionFilters,
              branchMappingQuery,
              topicTree,
              diagnosticReporter,
              topicPartitioning);
      MultiplexerMXBeanImpl bean =
          new MultiplexerMXBeanImpl(multiplexer, latencyThreshold, diagnosticReporter);
      managementService.register(bean, MultiplexerMXBean.class, "Multiplexer", multiplexerName);

      multiplexers[i] = multiplexer;
      lifecycleOperations.add(multiplexer);
      lifecycleOperations.add(
          new MultiplexerProgressMonitor(backgroundThreadPool, multiplexer, config.getMonitorPeriod()));
    }
    // Built after the loop so the balancer sees a fully populated array.
    loadBalancer = new RoundRobinAlgorithm<>(multiplexers);
  }

  @Override
  public void start() {
    // Runs in list order: multiplexer1, its monitor, multiplexer2, its monitor, and so on.
    lifecycleOperations.forEach(Startable::start);
  }

  @Override
  public void stop() {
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
    // Blocks until every multiplexer has produced its report; the reports are then joined with a
    // blank line between them.
    List<String> results =
        map(s -> diagnosticReporter.createReport((ServerMultiplexerStateImpl) s));
    return results.stream().collect(Collectors.joining("\n\n"));
  }

  @Override
  public void broadcast(BroadcastMultiplexerEvent event) {
    // The same event object is enqueued on every multiplexer in array order.
    for (Multiplexer m : multiplexers) {
      m.enqueueEvent(event);
    }
  }

  @Override
  public <R> List<R> map(Function<? super ServerMultiplexerState, ? extends R> transform) {
    // Waits on the calling thread for mapAsync, bounded by blockingTimeoutMillis.
    return ServerMultiplexerImpl.blockForResult(mapAsync(transform), blockingTimeoutMillis);
  }

  @Override
  public <R> CompletableFuture<List<R>> mapAsync(Function<? super ServerMultiplexerState, ? extends R> transform,
                                                 Predicate<ServerMultiplexer> include) {
    // Comparing against each multiplexer's thread tells whether the caller is one of them, and if
    // so which one can dispatch the work elsewhere.
    Thread currentThread = Thread.currentThread();

    for (ServerMultiplexerImpl m : multiplexers) {
      if (currentThread.equals(m.getMultiplexerThread())) {
        /* We are running in a multiplexer thread.  We cannot just return a CompletableFuture that has already been
         * completed since this risks running the continuations of the CompletableFuture in the multiplexer thread. */
        CompletableFuture<List<R>> result = new CompletableFuture<>();

        // Run the mapping outside the multiplexer thread and pass its outcome on to the returned future.
        m.dispatchInNonMultiplexerThread(
            () -> {
              // Runs outside the multiplexer thread, so continuations on cf and on result do not
              // execute in that multiplexer thread.
              CompletableFuture<List<R>> cf = doMapAsync(transform, include);
              cf.whenComplete(
                  (r, e) -> {
                    if (e != null) {
                      result.completeExceptionally(e);
                    } else {
                      result.complete(r);
                    }
                  });
            });
        // Returned before the mapping has started; it completes later with the list or with the
        // failure from cf.
        return result;
      }
    }

    // From any thread that is not a multiplexer thread, the mapping starts directly.
    return doMapAsync(transform, include);
  }

  private <R> CompletableFuture<List<R>> doMapAsync(Function<? super ServerMultiplexerState, ? extends R> transform,
      Predicate<ServerMultiplexer> include) {
    // Only multiplexers accepted by include are evaluated. The array keeps their order, so results
    // line up with multiplexer order.
    @SuppressWarnings("unchecked")
    /* mapAsync(t, i) returns a CompletableFuture<List<T>>, so a collection of results will be of
     * type CompletableFuture<T>. */
    CompletableFuture<R>[] results =
        Arrays
            .stream(multiplexers)
            .filter(include)
            .map(m -> m.evaluateAsync(transform))
            .toArray(CompletableFuture[]::new);
    // allOf finishes once every evaluation has, so join never waits. If any evaluation fails, the
    // list step does not run and the returned future fails instead. With no multiplexers included,
    // it completes with an empty list.
    return CompletableFuture
        .allOf(results)
        .thenApplyAsync(
            ignored ->
               Arrays
                  .stream(results)
                  .map(CompletableFuture::join)
                  .collect(Collectors.toList()),
            backgroundThreadPool);
  }

  /**
   * Enumerate the multiplexers managed by this multiplexer manager.
   *
   * @return the multiplexers managed by this multiplexer manager.
   */
  /* package */
  List<LockFreeMultiplexer<?>> getMultiplexers() {
    // Another fixed-size view over the same array, typed for package callers.
    return Arrays.asList(multiplexers);
  }

  @Override
  public void startEventDiagnosticRecording(long milliseconds) {
    // Starts recording on every multiplexer with the same duration in milliseconds.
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

  /**
   * The same view is returned on every call.
   */
  @Override
  public List<ServerMultiplexer> multiplexers() {
    return multiplexerList;
  }
}
