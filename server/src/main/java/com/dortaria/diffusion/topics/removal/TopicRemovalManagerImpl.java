package com.dortaria.diffusion.topics.removal;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntSet;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.carrotsearch.hppc.procedures.IntObjectProcedure;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.RemoteTopicOrigin;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.client.features.ClusterRoutingException;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.statistics.SessionCounts;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Topic removal manager. Removes topics based on removal policy.
 */
@ThreadSafe
public class TopicRemovalManagerImpl implements TopicRemovalManager {

  private static final Logger LOG = I18nLogger.getLogger(TopicRemovalManagerImpl.class);

  /**
   * The amount of time between topic monitoring samples.
   */
  private final long sampleMillis = ConfigurationUtils
      .getLongSystemProperty("diffusion.topic.removal.sample.millis", 5000);
  /**
   * The amount of time between session query monitoring samples.
   */
  private final long sessionSampleMillis = ConfigurationUtils
      .getLongSystemProperty("diffusion.topic.removal.session.sample.millis", 10_000);

  /**
   * Topic selector parser.
   */
  private final ServerTopicSelectorParser theTopicSelectorParser;

  /**
   * Background thread pool.
   */
  private final ScheduledExecutorService theExecutorService;

  /**
   * Session index.
   */
  private final SessionIndex theSessionIndex;

  /**
   * The downstream checks.
   */
  private final TopicRemovalDownstreamChecks theDownstreamChecks;

  /**
   * The session counts.
   */
  private final SessionCounts sessionCounts;

  /**
   * Sessions monitoring.
   */
  private final SessionsMonitoring theSessionsMonitoring = new SessionsMonitoring();

  /**
   * Periodic timer used to sample.
   */
  @GuardedBy("this")
  private ScheduledFuture<?> theSampler;

  /**
   * The services for removing topics.
   */
  private volatile TopicRemovalServices theTopicRemovalServices;

  /**
   * All topic monitors.
   */
  @GuardedBy("this")
  private final IntObjectMap<TopicMonitor> theTopicMonitors = HPPCFactory.createIntObjectMap();

  /**
   * Constructor.
   *
   * @param topicSelectorParser topic selector parser
   * @param sessionIndex session index
   * @param serverThreadPools server thread pools
   * @param downstreamChecks topic removal downstream checks
   * @param sessionCounts session counts
   */
  public TopicRemovalManagerImpl(
      ServerTopicSelectorParser topicSelectorParser,
      SessionIndex sessionIndex,
      ServerThreadPools serverThreadPools,
      TopicRemovalDownstreamChecks downstreamChecks,
      SessionCounts sessionCounts) {
    theTopicSelectorParser = topicSelectorParser;
    theSessionIndex = sessionIndex;
    theExecutorService = serverThreadPools.getBackgroundThreadPool();
    theDownstreamChecks = downstreamChecks;
    this.sessionCounts = sessionCounts;
  }

  /**
   * Set the removal services.
   *
   * @param topicRemovalServices topic removal services
   */
  public final void setTopicRemovalServices(TopicRemovalServices topicRemovalServices) {
    // Read by the removal pass without locking, so it must be set before any sample finds a
    // removal.
    theTopicRemovalServices = topicRemovalServices;
  }

  @Override
  public final synchronized void startMonitoring() {
    // scheduleWithFixedDelay waits sampleMillis after each run ends, so samples never overlap. An
    // exception escaping sample stops all later runs.
    theSampler = theExecutorService.scheduleWithFixedDelay(
        this::sample, sampleMillis, sampleMillis, TimeUnit.MILLISECONDS);
    theSessionsMonitoring.start(theExecutorService);
  }

  @Override
  public final synchronized void stopMonitoring() {
    if (theSampler != null) {
      // cancel(true) interrupts a sample that is running.
      theSampler.cancel(true);
      theSampler = null;
    }
    theSessionsMonitoring.stop();
  }

  @Override
  public final synchronized void topicAdded(
      BasicTopic topic,
      TopicRemovalPolicy policy,
      RemoteTopicOrigin remoteTopicOrigin) {
    final int topicId = topic.getTopicId();
    // If topic added as both local and remote, merge results
    TopicMonitor currentMonitor = theTopicMonitors.get(topicId);
    final List<SessionsMonitor> sessionMonitors;
    if (currentMonitor != null) {
      // A second add for a topic that is already monitored is expected only with a remote origin.
      // The existing session monitors are reused, so their registrations in theSessionsMonitoring
      // are neither duplicated nor lost.
      assert remoteTopicOrigin != null : topic;
      sessionMonitors = currentMonitor.getSessionsMonitors();
    }
    else {
      sessionMonitors = createSessionsMonitors(policy.getCondition(), 0, topicId);
    }

    TopicMonitor monitor = createTopicMonitor(topic, policy, sessionMonitors, remoteTopicOrigin);
    // createTopicMonitor returns null for a remote origin whose condition needs no remote
    // monitoring. A topic that was monitored before then stops being monitored, which also
    // unregisters its session monitors.
    if (monitor == null) {
      if (currentMonitor != null) {
        stopMonitoring(topicId);
      }
      else {
        sessionMonitors.forEach(sessionsMonitor -> theSessionsMonitoring.remove(topicId, sessionsMonitor));
      }
    }
    else {
      theTopicMonitors.put(topicId,  monitor);
      if (monitor instanceof AbstractRemoteTopicMonitor) {
        // lastSatisfied starts true, so this first call with false differs and tells the origin
        // server the topic is not yet removable. It is submitted to the background pool so it runs
        // outside the manager lock.
        theExecutorService.submit(() -> ((AbstractRemoteTopicMonitor) monitor).notifyRemovalState(false));
      }
    }
  }

  /**
   * Inspects a condition set for any NoSessionHas conditions and create
   * a corresponding session monitor.
   *
   * @param condition the condition set
   * @param baseTime the base time to use in the return monitor (if > current time)
   * @param topicId the topic
   * @return a list of session monitors
   */
  private List<SessionsMonitor> createSessionsMonitors(
      TopicRemovalPolicy.Condition condition,
      long baseTime,
      int topicId) {

    if (condition instanceof TopicRemovalPolicy.Operator) {
      TopicRemovalPolicy.Operator operator = (TopicRemovalPolicy.Operator) condition;
      TopicRemovalPolicy.Condition left = operator.getLeft();
      TopicRemovalPolicy.Condition right = operator.getRight();
      if (operator instanceof TopicRemovalPolicy.AndOperator) {
        // A TimeAfter on either side of an AND becomes the base time for NoSessionHas conditions
        // on the other side, so their after period counts from that time rather than from now. The
        // left side is tested first, and only one TimeAfter is cascaded per AND.
        if (left instanceof TopicRemovalPolicy.TimeAfter) {
          // Cascade min time
          return createSessionsMonitors(right, ((TopicRemovalPolicy.TimeAfter) left).getTime(), topicId);
        }
        if (right instanceof TopicRemovalPolicy.TimeAfter) {
          // Cascade min time
          return createSessionsMonitors(left, ((TopicRemovalPolicy.TimeAfter) right).getTime(), topicId);
        }
      }

      // Other operators, and an AND without a TimeAfter, collect monitors from both sides using
      // the inherited base time.
      List<SessionsMonitor> leftMonitor = createSessionsMonitors(left, baseTime, topicId);
      List<SessionsMonitor> rightMonitor = createSessionsMonitors(right, baseTime, topicId);
      // Returning one side as it is avoids an allocation when the other side has no NoSessionHas.
      if (leftMonitor.isEmpty()) {
        return rightMonitor;
      }
      if (rightMonitor.isEmpty()) {
        return leftMonitor;
      }

      List<SessionsMonitor> result = new ArrayList<>(leftMonitor.size() + rightMonitor.size());
      result.addAll(leftMonitor);
      result.addAll(rightMonitor);
      return result;
    }
    if (condition instanceof TopicRemovalPolicy.NoSessionHas) {
      final SessionsMonitor monitor = new SessionsMonitor((TopicRemovalPolicy.NoSessionHas) condition, baseTime);
      // Registration happens during creation, so every returned monitor is already included in
      // session sampling.
      theSessionsMonitoring.add(topicId, monitor);
      return Collections.singletonList(monitor);
    }

    return Collections.emptyList();
  }

  /**
   * Create an appropriate topic monitor for the specified topic and policy.
   * <p>
   * May return null if this topic should not be monitored on this node.
   *
   * @param topic the topic
   * @param policy removal policy
   * @param sessionsMonitors session monitors
   * @param remoteTopicOrigin remote topic origin
   * @return the topic monitor
   */
  protected TopicMonitor createTopicMonitor(
      BasicTopic topic,
      TopicRemovalPolicy policy,
      List<SessionsMonitor> sessionsMonitors,
      RemoteTopicOrigin remoteTopicOrigin) {

    final TopicRemovalPolicy.Condition condition = policy.getCondition();
    if (condition.needsRemoteMonitoring()) {
      if (remoteTopicOrigin != null) {
        if (topic instanceof RemoteTopic) {
          return new RemoteTopicMonitor(topic, condition, sessionsMonitors, remoteTopicOrigin);
        }
        return new FanOutTopicMonitor(topic, condition, sessionsMonitors, remoteTopicOrigin);
      }
      else {
        // Request performed by clients connected to this server
        return new RemovalWithRemoteChecksTopicMonitor(topic, condition, sessionsMonitors, policy.getSelector());
      }
    }

    return remoteTopicOrigin != null
        ? null
        : new RemovalTopicMonitor(topic, condition, sessionsMonitors, policy.getSelector());
  }

  /**
   * Sampling task.
   */
  private void sample() {
    // All due removals are collected first and then issued together, outside the manager lock.
    runSampling().remove();
  }

  /**
   * Charge through all monitors notifying topics to fan out and collecting all removals.
   */
  private Removals runSampling() {
    final Removals removals = new Removals();

    final long currentTime = SystemTime.currentTimeMillis();
    // Remote-origin monitors are never removed here; they only report their state to the origin
    // server. Only the other monitors can become removals.
    IntObjectProcedure<TopicMonitor> procedure = (id, monitor) -> {
      if (monitor instanceof AbstractRemoteTopicMonitor) {
        AbstractRemoteTopicMonitor remoteMonitor = (AbstractRemoteTopicMonitor) monitor;
        if (remoteMonitor.isSatisfiedLocally(currentTime)) {
          if (remoteMonitor.needsDownstreamMonitoring()) {
            theDownstreamChecks
            .precheck(monitor.getTopic())
            .whenComplete((state, ex) -> remoteMonitor.notifyRemovalState(ex == null && !state.isUnsatisfied()));
          }
          else {
            remoteMonitor.notifyRemovalState(true);
          }
        }
        else {
          remoteMonitor.notifyRemovalState(false);
        }
      }
      else if (monitor.isSatisfied(currentTime)) {
        // createTopicMonitor in this class returns a RemovalTopicMonitor or a subclass for every
        // monitor that is not remote-origin, so this cast holds for the monitors it creates.
        removals.add(id, (RemovalTopicMonitor) monitor);
      }
    };

    // Local copy for safe concurrent use
    final IntObjectMap<TopicMonitor> monitors;
    // The map is copied under the lock and walked outside it, so monitors and their async checks
    // run without the manager lock, and topics can be added or removed meanwhile. A monitor
    // removed after the copy may still be sampled once.
    synchronized (this) {
      monitors = HPPCFactory.cloneMap(theTopicMonitors);
    }
    monitors.forEach(procedure);

    return removals;
  }

  @Override
  public void topicRemoved(int topicId) {
    stopMonitoring(topicId);
  }

  /**
   * Stop topic monitoring.
   *
   * @param topicId the topic being removed
   */
  private synchronized void stopMonitoring(int topicId) {
    // Removing the topic monitor and unregistering its session monitors together leaves no query
    // registered for a topic that is no longer monitored. When a query loses its last monitor, the
    // query itself is dropped.
    final TopicMonitor monitor = theTopicMonitors.remove(topicId);
    if (monitor != null) {
      monitor.getSessionsMonitors().forEach(sessionsMonitor -> theSessionsMonitoring.remove(topicId, sessionsMonitor));
    }
  }

  @Override
  public synchronized CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(int topicId) {
    final TopicMonitor monitor;
    synchronized (this) {
      monitor = theTopicMonitors.get(topicId);
    }
    if (monitor != null) {
      return monitor.queryRemovalState();
    }
    else {
      // Topic does not exist or is not monitored
      return CompletableFuture.completedFuture(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
    }
  }

  /**
   * Topics pending removal.
   */
  private final class Removals {

    private final Map<AuthenticatedPrincipal, PrincipalRemovals> byPrincipal = new HashMap<>();

    /**
     * Add removal.
     */
    private void add(int topicId, RemovalTopicMonitor monitor) {
      BasicTopic topic = monitor.getTopic();
      // Use creator of topic to perform the removal
      final AuthenticatedPrincipal authenticatedPrincipal = ServerPropertyUtils.decodeCreator(
          topic.getTopicSpecification().getProperties().get("_CREATOR"));
      final String topicPath = topic.getPath();
      InternalTopicSelector selector = monitor.getSelector();
      // A null selector removes just this topic by its path. A policy selector may remove further
      // topics.
      if (selector == null) {
        LOG.debug("TOPIC_REMOVAL_REMOVING_TOPIC", topicPath, authenticatedPrincipal);
        selector = theTopicSelectorParser.topicPathToSelector(topicPath);
      }
      else {
        LOG.info("TOPIC_REMOVAL_REMOVING_SELECTOR", new Object[] { selector, topicPath, authenticatedPrincipal });
      }
      // Removals are grouped by the topic's creator, so each principal gets a single removeTopics
      // call performed as that creator.
      byPrincipal.computeIfAbsent(authenticatedPrincipal, k -> new PrincipalRemovals())
        .add(selector, topicId);
    }

    /**
     * Remove all topics pending removal.
     */
    private void remove() {
      byPrincipal.forEach((k, v) -> v.remove(k));
    }
  }

  /**
   * Per-principal removals.
   */
  private final class PrincipalRemovals {

    private final List<InternalTopicSelector> selectors = new ArrayList<>();
    private final IntSet topicIds = HPPCFactory.createIntSet(32);

    private void add(InternalTopicSelector selector, int topicId) {
      selectors.add(selector);
      topicIds.add(topicId);
    }

    private void remove(AuthenticatedPrincipal authenticatedPrincipal) {
      // All selectors for one principal are combined into one selector set for a single call.
      final InternalTopicSelector selector = theTopicSelectorParser.serverSelectorSet(selectors);
      theTopicRemovalServices
        .removeTopics(authenticatedPrincipal, selector)
        .whenComplete((r, e) -> {
          if (e != null) {
            if (LOG.isErrorEnabled()) {
              LOG.error(
                  "TOPIC_REMOVAL_FAILED_TO_REMOVE",
                  new Object[] { selector, e.getClass(), e.getMessage() });
            }
            // A routing failure keeps the topics monitored so the removal is tried again on a
            // later sample. After success or any other failure, monitoring of these topics stops.
            if (e instanceof ClusterRoutingException) {
              // Keep monitoring so the removal is attempted again on a later sample
              return;
            }
          }
          for (IntCursor cursor : topicIds) {
            // This runs on the thread that completes the removal and takes the manager lock.
            stopMonitoring(cursor.value);
          }
        });
    }
  }

  /**
   * Topic monitor.
   */
  public interface TopicMonitor {

    /**
     * @return the topic being monitored
     */
    BasicTopic getTopic();

    /**
     * @return the session monitors for this topic monitor
     */
    List<SessionsMonitor> getSessionsMonitors();

    /**
     * Check the state of session monitors after timestamp is reached.
     *
     * @param currentTime the current system time
     * @return true if session qualification has been met
     */
    boolean checkNoSessionHas(long currentTime);

    /**
     * Check the subscription count criteria of the topic.
     *
     * @param currentTime the current system time
     * @return true if the subscription criteria have been met
     */
    boolean checkSubscriptionsLessThan(long currentTime);

    /**
     * Check for removal and check for downstream subscriptions for any monitors indicating removability.
     *
     * @param currentTime the current system time
     * @return true if removal qualification has been met everywhere
     */
    boolean isSatisfied(long currentTime);

    /**
     * Check for local qualification only.
     *
     * @param currentTime the current system time
     * @return true if removal qualification has been met locally
     */
    boolean isSatisfiedLocally(long currentTime);

    /**
     * Check for local qualification only, including remote topic state.
     *
     * @param currentTime the current system time
     * @return true if topic removal qualification has been met locally
     */
    boolean isFullySatisfiedLocally(long currentTime);

    /**
     * @return a future for the local/remote removability state
     */
    CompletableFuture<TopicRemovalStateResponse> queryRemovalState();
  }


  /**
   * Base implementation for topic monitors.
   */
  @Immutable
  private abstract class AbstractTopicMonitor implements TopicMonitor {

    /**
     * The topic.
     */
    private final BasicTopic theTopic;
    /**
     * The removal condition.
     */
    private final TopicRemovalPolicy.Condition theCondition;
    /**
     * The sessions monitor.
     */
    private final List<SessionsMonitor> theSessionsMonitors;

    /**
     * Constructor.
     */
    private AbstractTopicMonitor(
        BasicTopic topic,
        TopicRemovalPolicy.Condition condition,
        List<SessionsMonitor> sessionsMonitors) {

      theTopic = topic;
      theCondition = condition;
      theSessionsMonitors = sessionsMonitors;
    }

    @Override
    public final BasicTopic getTopic() {
      return theTopic;
    }

    @Override
    public final List<SessionsMonitor> getSessionsMonitors() {
      return theSessionsMonitors;
    }

    @Override
    public final boolean checkNoSessionHas(long currentTime) {
      // One satisfied session monitor is enough.
      return theSessionsMonitors.stream().anyMatch(sm -> sm.isSatisfied(currentTime));
    }

    @Override
    public final boolean checkSubscriptionsLessThan(long currentTime) {
      return theTopic.getTopicRemovalMonitor().isSubscriptionCriteriaSatisfied(currentTime);
    }

    @Override
    public boolean isSatisfied(long currentTime) {
      return isSatisfiedLocally(currentTime);
    }

    @Override
    public final boolean isSatisfiedLocally(long currentTime) {
      return theCondition.isSatisfied(currentTime, this);
    }

    @Override
    public final boolean isFullySatisfiedLocally(long currentTime) {
      return theCondition.isFullySatisfiedLocally(currentTime, this);
    }

    /**
     * @return the condition
     */
    protected final TopicRemovalPolicy.Condition getCondition() {
      return theCondition;
    }

    /**
     * Used by implementations that need to perform a downstream check.
     * <p>
     * This method will not perform a downstream check if the local conditions have not already been met.
     * It will also not perform a downstream check if downstream monitoring is not needed.
     *
     * @return a future for the removal state
     */
    protected final CompletableFuture<TopicRemovalStateResponse> queryDownstreamRemovalState() {
      // Local conditions are checked first, so no downstream query is sent for a topic that could
      // not be removed anyway.
      if (!isSatisfiedLocally(SystemTime.currentTimeMillis())) {
        return CompletableFuture.completedFuture(TopicRemovalStateResponse.UNSATISFIED);
      }
      else if (!needsDownstreamMonitoring()) {
        return CompletableFuture.completedFuture(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
      }

      final CompletableFuture<TopicRemovalStateResponse> cf = new CompletableFuture<>();
      BasicTopic topic = getTopic();

      theDownstreamChecks
      .query(topic)
      .whenComplete((response, ex) -> {
        if (ex == null && response.isSatisfied()) {
          TopicRemovalMonitor monitor = topic.getTopicRemovalMonitor();
          int maxSubscribers = monitor.getSubscriptionsLessThanNumber();
          // -1 means there is no subscription limit. Otherwise the downstream count is added to
          // local subscribers; for example, a limit of 5 with 2 downstream and 1 local gives 3,
          // which is reported with that count.
          if (maxSubscribers == -1) {
            cf.complete(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
          }
          else {
            int subscribers = response.getSubscriptionCount() + monitor.getCurrentNumberOfSubscribers();
            if (subscribers < maxSubscribers) {
              cf.complete(new TopicRemovalStateResponse(subscribers));
            }
            else {
              cf.complete(TopicRemovalStateResponse.UNSATISFIED);
            }
          }
        }
        else {
          // A failed query or an unsatisfied answer counts as unsatisfied.
          cf.complete(TopicRemovalStateResponse.UNSATISFIED);
        }
      });

      return cf;
    }

    /**
     * Used by implementations to determine whether downstream checks are needed.
     *
     * @return true if the condition needs downstream monitoring and there are remote server sessions
     */
    protected boolean needsDownstreamMonitoring() {
      // Downstream checks are skipped when there are no remote server sessions, even if the
      // condition asks for them.
      return getCondition().needsDownstreamMonitoring() && sessionCounts.hasRemoteServerSession();
    }
  }

  /**
   * Topic monitor for a topic on this server that should be removed when satisfied.
   */
  @Immutable
  protected class RemovalTopicMonitor extends AbstractTopicMonitor {

    /**
     * The removal topic selector.
     */
    private final InternalTopicSelector theRemoveSelector;

    /**
     * Constructor.
     */
    protected RemovalTopicMonitor(
        BasicTopic topic,
        TopicRemovalPolicy.Condition condition,
        List<SessionsMonitor> sessionsMonitors,
        InternalTopicSelector removeSelector) {

      super(topic, condition, sessionsMonitors);
      theRemoveSelector = removeSelector;
    }

    /**
     * Get the topic removal selector.
     *
     * @return the selector or null if this topic should be removed.
     */
    public final InternalTopicSelector getSelector() {
      return theRemoveSelector;
    }

    @Override
    public CompletableFuture<TopicRemovalStateResponse> queryRemovalState() {
      throw new AssertionError();
    }
  }

  /**
   * Topic monitor for removing a topic.
   */
  @ThreadSafe
  protected class RemovalWithRemoteChecksTopicMonitor extends RemovalTopicMonitor {

    /**
     * The future that retrieves the removal state.
     */
    private CompletableFuture<TopicRemovalStateResponse> theFuture = null;

    /**
     * Constructor.
     *
     * @param topic the topic
     * @param condition the condition set
     * @param sessionsMonitors the session monitors
     * @param removeSelector the remove selector
     */
    protected RemovalWithRemoteChecksTopicMonitor(
        BasicTopic topic,
        TopicRemovalPolicy.Condition condition,
        List<SessionsMonitor> sessionsMonitors,
        InternalTopicSelector removeSelector) {

      super(topic, condition, sessionsMonitors, removeSelector);
    }

    /**
     * Works as a small state machine across samples. A topic that is not satisfied locally cancels
     * any pending remote check. A topic that is fully satisfied locally needs no remote check.
     * Otherwise the first sample starts a remote check and returns false, and later samples poll
     * it without blocking. Removal therefore comes at least one sample period after the check
     * starts, which is 5000 ms by default.
     */
    @Override
    public boolean isSatisfied(long currentTime) {
      // Always check local conditions
      if (!isSatisfiedLocally(currentTime)) {
        synchronized (this) {
          if (theFuture != null) {
            theFuture.cancel(true);
            theFuture = null;
          }
        }
        return false;
      }

      // If local conditions are fully satisfied, don't perform remote checks
      if (isFullySatisfiedLocally(currentTime)) {
        synchronized (this) {
          if (theFuture != null) {
            theFuture.cancel(true);
            theFuture = null;
          }
        }
        return true;
      }

      final BasicTopic topic = getTopic();
      synchronized (this) {
        if (theFuture == null) {
          theFuture = performRemoteChecks(topic);
          return false;
        }
        // getNow does not wait. Null means the check is still running, so this sample reports not
        // satisfied.
        TopicRemovalStateResponse response = theFuture.getNow(null);
        if (response == null) {
          return false;
        }

        // The check is cleared before answering, so the next locally satisfied sample starts a
        // fresh check instead of reusing an old answer.
        theFuture = null;
        // Local and remote subscriber counts are added together before they are compared with the
        // limit.
        return response.isSatisfied() && isSubscriptionCountSatisfied(topic, response.getSubscriptionCount());
      }
    }

    /**
     * Perform remote checks for the specified topic.
     *
     * @param topic the topic
     * @return future for check completion
     */
    private CompletableFuture<TopicRemovalStateResponse> performRemoteChecks(BasicTopic topic) {
      if (needsDownstreamMonitoring()) {
        return theDownstreamChecks
            .precheck(topic)
            .thenCompose(results -> results.isUnsatisfied()
                ? CompletableFuture.completedFuture(TopicRemovalStateResponse.UNSATISFIED)
                : remoteChecks(topic, results))
            .exceptionally(e -> TopicRemovalStateResponse.UNSATISFIED);
      }
      else {
        // Without downstream monitoring this future is already complete, but it is still only read
        // on the next sample.
        return remoteChecks(topic, null);
      }
    }

    /**
     * Perform downstream checks where required.
     *
     * @param topic the topic
     * @param hasUnknownDownstreamState downstream state filter
     * @return a future for the downstream check results
     */
    protected CompletableFuture<TopicRemovalStateResponse> remoteChecks(
        BasicTopic topic,
        Predicate<ServerMultiplexer> hasUnknownDownstreamState) {

      if (!needsDownstreamMonitoring()) {
        return CompletableFuture.completedFuture(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
      }

      return theDownstreamChecks.query(topic, hasUnknownDownstreamState);
    }

    /**
     * Determine whether the subscription conditions are satisfied.
     *
     * @param topic the topic
     * @param remoteNumber the number of remote subscriptions indicated
     * @return true if conditions are satisfied
     */
    private boolean isSubscriptionCountSatisfied(BasicTopic topic, int remoteNumber) {
      TopicRemovalMonitor monitor = topic.getTopicRemovalMonitor();
      int maximumCount = monitor.getSubscriptionsLessThanNumber();
      if (maximumCount == -1) {
        return true;
      }
      // -1 means there is no subscription limit. For example, with a limit of 3, one local and one
      // remote subscriber give 2 < 3, which is satisfied; two local and one remote give 3, which
      // is not.
      return monitor.getCurrentNumberOfSubscribers() + remoteNumber < maximumCount;
    }
  }

  /**
   * Monitor for topics that originate remotely.
   */
  @ThreadSafe
  abstract class AbstractRemoteTopicMonitor extends AbstractTopicMonitor {

    /**
     * The server that created the topic.
     */
    private final RemoteTopicOrigin theTopicOrigin;

    /**
     * The last state sent to the origin server.
     */
    @GuardedBy("this")
    private boolean lastSatisfied = true;

    /**
     * If a notification is pending, prevent any others.
     */
    @GuardedBy("this")
    private boolean notificationPending = false;

    /**
     * Constructor.
     */
    AbstractRemoteTopicMonitor(
        BasicTopic topic,
        TopicRemovalPolicy.Condition condition,
        List<SessionsMonitor> sessionsMonitors,
        RemoteTopicOrigin topicOrigin) {

      super(topic, condition, sessionsMonitors);
      theTopicOrigin = topicOrigin;
    }

    /**
     * Notify the topic's origin of removal eligibility if the state has changed.
     *
     * @param satisfied true if the related topic removal conditions have been satisfied
     */
    final synchronized void notifyRemovalState(boolean satisfied) {
      // At most one notification is in flight at a time. lastSatisfied is set before sending. A
      // change seen while a notification is pending is dropped here, but it is sent on a later
      // sample because the next call compares against the value that was sent.
      if (!notificationPending && (satisfied != lastSatisfied)) {
        // Do not notify if this is already pending
        notificationPending = true;
        // Assume success; the state is reverted if the notification fails
        lastSatisfied = satisfied;
        theTopicOrigin
        .notifyTopicRemovalState(getTopic().getPath(), satisfied)
        .whenComplete((r, ex) -> notificationComplete(ex != null));
      }
    }

    /**
     * The notification completed, allow another to be attempted.
     *
     * @param notificationFailed true if the notification was unsuccessful
     */
    private synchronized void notificationComplete(boolean notificationFailed) {
      // Flipping restores the previous value. While a notification is pending the flag blocks any
      // other change, so lastSatisfied can only hold the value just sent. The next sample then
      // sees a difference and sends again.
      if (notificationFailed) {
        // Revert the last satisfied state upon failure
        lastSatisfied = !lastSatisfied;
      }
      notificationPending = false;
    }
  }

  /**
   * Topic monitor for topics that originate on another server.
   * <p>
   * These topic's conditions need to follow only without any downstream checks.
   */
  @ThreadSafe
  final class RemoteTopicMonitor extends AbstractRemoteTopicMonitor {

    /**
     * Constructor.
     */
    RemoteTopicMonitor(
        BasicTopic topic,
        TopicRemovalPolicy.Condition condition,
        List<SessionsMonitor> sessionsMonitors,
        RemoteTopicOrigin topicOrigin) {

      super(topic, condition, sessionsMonitors, topicOrigin);
    }

    @Override
    public CompletableFuture<TopicRemovalStateResponse> queryRemovalState() {
      // -1 means there is no subscription limit, so no count is reported. Otherwise only local
      // subscribers are reported, because downstream is not checked here.
      if (isSatisfiedLocally(SystemTime.currentTimeMillis())) {
        TopicRemovalMonitor monitor = getTopic().getTopicRemovalMonitor();
        return CompletableFuture.completedFuture(
          monitor.getSubscriptionsLessThanNumber() == -1
          ? TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS
          : new TopicRemovalStateResponse(monitor.getCurrentNumberOfSubscribers()));
      }
      return CompletableFuture.completedFuture(TopicRemovalStateResponse.UNSATISFIED);
    }

    @Override
    protected boolean needsDownstreamMonitoring() {
      // The remote topic should check the whole graph including this node, so don't do checks here
      return false;
    }
  }

  /**
   * Topic monitor for topics that originate on another server and fan out.
   * <p>
   * This monitor also checks for downstream subscriptions.
   */
  @ThreadSafe
  final class FanOutTopicMonitor extends AbstractRemoteTopicMonitor {

    /**
     * Constructor.
     */
    FanOutTopicMonitor(
        BasicTopic topic,
        TopicRemovalPolicy.Condition condition,
        List<SessionsMonitor> sessionsMonitors,
        RemoteTopicOrigin topicOrigin) {

      super(topic, condition, sessionsMonitors, topicOrigin);
    }

    @Override
    public CompletableFuture<TopicRemovalStateResponse> queryRemovalState() {
      return queryDownstreamRemovalState();
    }
  }

  /**
   * Session's monitor.
   */
  @ThreadSafe
  protected static final class SessionsMonitor {

    /**
     * The condition.
     */
    private final TopicRemovalPolicy.NoSessionHas theCondition;
    /**
     * The time from which samples are taken into account.
     */
    private final long theStartTime;
    /**
     * The time at which the condition is met, or 0 if not currently counting.
     */
    @GuardedBy("this")
    private long theExpiryTime = 0;

    /**
     * Constructor.
     */
    private SessionsMonitor(TopicRemovalPolicy.NoSessionHas condition, long baseTime) {
      theCondition = condition;
      long afterMillis = condition.getAfterMillis();
      long currentTime = SystemTime.currentTimeMillis();
      // Counting starts at the later of baseTime and now, plus afterMillis, and 0 means there is
      // no base time. For example, with now at 1000 and afterMillis 200, a baseTime of 5000 gives
      // 5200, while a baseTime of 500 or 0 gives 1200.
      if (baseTime != 0 && baseTime > currentTime) {
        theStartTime = baseTime + afterMillis;
      }
      else {
        theStartTime = currentTime + afterMillis;
      }
    }

    /**
     * Used to group common session queries.
     *
     * @return the query text that the query was built from
     */
    private String getQueryString() {
      return theCondition.getQueryString();
    }

    /**
     * @return the condition
     */
    private TopicRemovalPolicy.NoSessionHas getCondition() {
      return theCondition;
    }

    /**
     * Update with whether sessions matching the query are currently absent.
     *
     * @param currentTime the current system time
     * @param result true if there are no sessions
     */
    private synchronized void update(long currentTime, boolean result) {
      // The expiry is fixed at the first empty sample on or after the start time, and later empty
      // samples do not move it. A sample with a matching session, or any sample before the start,
      // resets it. For example, forMillis 30000 with a first empty sample at 10000 gives an expiry
      // of 40000.
      if (result && currentTime >= theStartTime) {
        // Check for expiry
        if (theExpiryTime == 0) {
          theExpiryTime = currentTime + theCondition.getForMillis();
        }
      }
      else {
        theExpiryTime = 0;
      }
    }

    /**
     * Check if the condition has been met.
     *
     * @param currentTime the current system time
     * @return true if it has been met
     */
    private synchronized boolean isSatisfied(long currentTime) {
      // 0 means not counting, so this stays false until an empty sample has been seen.
      return theExpiryTime != 0 && theExpiryTime <= currentTime;
    }
  }

  /**
   * Class for managing sessions conditions.
   */
  @ThreadSafe
  private final class SessionsMonitoring {

    /**
     * Required for sampling.
     */
    @GuardedBy("this")
    private final Map<String, SessionsQuery> theQueries = new HashMap<>();

    /**
     * Task for collecting sessions samples.
     */
    @GuardedBy("this")
    private ScheduledFuture<?> theFuture;

    /**
     * Start monitoring.
     */
    private synchronized void start(ScheduledExecutorService executorService) {
      // Sessions are sampled on their own, slower schedule, 10000 ms by default, so NoSessionHas
      // timing is only as precise as this period.
      theFuture = executorService.scheduleWithFixedDelay(this::sample, sessionSampleMillis,
          sessionSampleMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Stop monitoring.
     */
    private synchronized void stop() {
      if (theFuture != null) {
        theFuture.cancel(true);
        theFuture = null;
      }
    }

    /**
     * Add a session query monitor for the specified condition.
     * <p>
     * Only run a single query for matching conditions.
     *
     * @param topicId the topic
     * @param monitor the sessions monitor
     */
    private synchronized void add(int topicId, SessionsMonitor monitor) {
      TopicRemovalPolicy.NoSessionHas condition = monitor.getCondition();
      String queryString = condition.getQueryString();
      // Conditions with the same query string share one SessionsQuery, so each distinct query runs
      // once per session sample however many topics use it.
      final SessionsQuery sessionsQuery = theQueries.computeIfAbsent(queryString, k -> new SessionsQuery(condition.getQuery()));
      sessionsQuery.addMonitor(topicId, monitor);
    }

    /**
     * Remove a session query monitor.
     * <p>
     * The query will be removed if it is no longer needed.
     *
     * @param topicId the topic
     * @param monitor the sessions monitor
     */
    private synchronized void remove(int topicId, SessionsMonitor monitor) {
      final String queryString = monitor.getQueryString();
      // Returning null from compute drops the query once its last monitor is gone.
      theQueries.compute(queryString, (k,v) -> v.removeMonitor(topicId) ? null : v);
    }

    /**
     * Sample sessions.
     */
    private synchronized void sample() {
      long currentTime = SystemTime.currentTimeMillis();
      // The SessionsMonitoring lock is held while every query runs, so add and remove wait for a
      // whole pass.
      theQueries.forEach((k,v) -> v.sample(currentTime));
    }
  }

  /**
   * Sessions query and monitors.
   */
  @ThreadSafe
  private final class SessionsQuery {

    /**
     * The query.
     */
    private final Query<SessionProperties> theQuery;

    /**
     * Monitors using this query.
     */
    @GuardedBy("this")
    private final IntObjectMap<SessionsMonitor> theSessionsMonitors = HPPCFactory.createIntObjectMap();

    private SessionsQuery(Query<SessionProperties> query) {
      theQuery = query;
    }

    /**
     * Add a monitor to this query.
     *
     * @param topicId the topic
     * @param sessionsMonitor the monitor
     */
    private synchronized void addMonitor(int topicId, SessionsMonitor sessionsMonitor) {
      theSessionsMonitors.put(topicId, sessionsMonitor);
    }

    /**
     * Remove the session monitor.
     *
     * @param topicId the topic being removed
     * @return true if there are no more monitors
     */
    private synchronized boolean removeMonitor(int topicId) {
      theSessionsMonitors.remove(topicId);
      return theSessionsMonitors.isEmpty();
    }

    /**
     * Sample the session query and update all monitors.
     *
     * @param currentTime the current system time
     */
    private synchronized void sample(long currentTime) {
      // True means no session currently matches the query.
      boolean result = !theSessionIndex.hasSession(theQuery);
      forEachMonitor(m -> m.update(currentTime, result));
    }

    /**
     * For each monitor of this query, perform the supplied action.
     *
     * @param action the action
     */
    private void forEachMonitor(Consumer<SessionsMonitor> action) {
      IntObjectProcedure<SessionsMonitor> procedure = (id, monitor) -> action.accept(monitor);
      theSessionsMonitors.forEach(procedure);
    }
  }
}
