package com.dortaria.diffusion.topics.removal;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntSet;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.carrotsearch.hppc.procedures.IntObjectProcedure;
import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.RemoteTopicOrigin;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.statistics.SessionCounts;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.topics.views.RemoteTopic;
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
 * Implementation of {@link TopicRemovalManager}
 *
 */
@ThreadSafe
public class TopicRemovalManagerImpl implements TopicRemovalManager {

    /**
     * Logger.
     */
    private static final Logger LOG = I18nLogger.getLogger(TopicRemovalManagerImpl.class);

    /**
     * Default sample interval (milliseconds).
     */
    public static final long DEFAULT_SAMPLE_MILLIS = 5_000L;

    /**
     * The sample interval, in milli-seconds, for monitoring whether
     * topics should be removed based on the current state.
     */
    private final long sampleMillis = Long.getLong("diffusion.topic.removal.sample.millis", DEFAULT_SAMPLE_MILLIS);

    /**
     * Default session sample interval (milliseconds).
     */
    public static final long DEFAULT_SESSION_SAMPLE_MILLIS = 10_000L;

    /**
     * The sample interval, in milli-seconds, for monitoring whether
     * sessions are present that have certain properties.
     */
    private final long sessionSampleMillis = Long.getLong("diffusion.topic.removal.session.sample.millis",
        DEFAULT_SESSION_SAMPLE_MILLIS);

    /**
     * Parser to create selectors.
     */
    private final ServerTopicSelectorParser theTopicSelectorParser;

    /**
     * Thread pool for scheduling removal tasks.
     */
    private final ScheduledExecutorService theExecutorService;

    /**
     * Tracks all the current session properties.
     */
    private final SessionIndex theSessionPropertiesManager;

    /**
     * Checks the removal state of downstream servers.
     */
    private final TopicRemovalDownstreamChecks theDownstreamChecks;

    /**
     * Session counts.
     */
    private final SessionCounts sessionCounts;

    /**
     * For monitoring sessions.
     */
    private final SessionsMonitoring theSessionsMonitoring = new SessionsMonitoring();

    /**
     * Used to make removal requests in the server.
     */
    private volatile TopicRemovalServices theTopicRemovalServices;

    /**
     * The scheduled task for performing removals.
     */
    @GuardedBy("this")
    private ScheduledFuture<?> theSampler;

    /**
     * The map of topic-ID to monitoring info.
     */
    @GuardedBy("this")
    private final IntObjectMap<TopicMonitor> theTopicMonitors = HPPCFactory.createIntObjectMap();

    /**
     * Constructor.
     *
     * @param topicSelectorParser {@link ServerTopicSelectorParser}.
     * @param sessionIndex {@link SessionIndex}.
     * @param serverThreadPools {@link ServerThreadPools}.
     * @param downstreamChecks {@link TopicRemovalDownstreamChecks}.
     * @param sessionCounts {@link SessionCounts}.
     */
    public TopicRemovalManagerImpl(
            ServerTopicSelectorParser topicSelectorParser,
            SessionIndex sessionIndex,
            ServerThreadPools serverThreadPools,
            TopicRemovalDownstreamChecks downstreamChecks,
            SessionCounts sessionCounts) {
        theTopicSelectorParser = topicSelectorParser;
        theSessionPropertiesManager = sessionIndex;
        theExecutorService = serverThreadPools.getBackgroundThreadPool();
        theDownstreamChecks = downstreamChecks;
        this.sessionCounts = sessionCounts;
    }

    /**
     * Set the {@link TopicRemovalServices}.
     *
     * @param topicRemovalServices The service.
     */
    public final void setTopicRemovalServices(TopicRemovalServices topicRemovalServices) {
        theTopicRemovalServices = topicRemovalServices;
    }

    @Override
    public final synchronized void startMonitoring() {
        // The delay is fixed, so a slow pass postpones the next one rather than overlapping it.
        // The first pass runs after one interval. The interval property must be positive, or
        // scheduling throws IllegalArgumentException.
        theSampler = theExecutorService.scheduleWithFixedDelay(
                this::sample,
                sampleMillis,
                sampleMillis,
                TimeUnit.MILLISECONDS);
        theSessionsMonitoring.start(theExecutorService);
    }

    @Override
    public final synchronized void stopMonitoring() {
        if (theSampler != null) {
            // Cancelling with interruption may stop a pass already in progress.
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
        final TopicMonitor currentMonitor = theTopicMonitors.get(topicId);
        final List<SessionsMonitor> sessionMonitors;
        if (currentMonitor != null) {
            // A second add for the same ID is expected only for a remote topic whose policy
            // changed. Its session monitors are reused so they are not registered a second time in
            // theSessionsMonitoring.
            assert remoteTopicOrigin != null : topic;
            sessionMonitors = currentMonitor.getSessionsMonitors();
        }
        else {
            sessionMonitors = createSessionsMonitors(policy.getCondition(), 0L, topicId);
        }
        final TopicMonitor monitor = createTopicMonitor(topic, policy, sessionMonitors, remoteTopicOrigin);
        if (monitor == null) {
            // Stopping also deregisters the reused session monitors.
            if (currentMonitor != null) {
                // A change in remote topic removal policy means we no longer need to monitor this topic
                stopMonitoring(topicId);
            }
            else {
                sessionMonitors.forEach(sessionsMonitor -> theSessionsMonitoring.remove(topicId, sessionsMonitor));
            }
        }
        else {
            theTopicMonitors.put(topicId, monitor);
            // If monitoring remotely, must confirm the initial state of the removal policy
            if (monitor instanceof AbstractRemoteTopicMonitor) {
                // The first state is confirmed on the executor rather than inline under this
                // manager's lock. Its false differs from the initial lastSatisfied of true, so it
                // is always sent.
                theExecutorService.submit(() -> ((AbstractRemoteTopicMonitor) monitor).notifyRemovalState(false));
            }
        }
    }

    /**
     * Create session monitors.
     *
     * @param condition The condition.
     * @param baseTime The base time that prerequisite conditions will expire.
     * @param topicId The topic ID being monitored.
     * @return The list of session monitors.
     */
    private List<SessionsMonitor> createSessionsMonitors(
            TopicRemovalPolicy.Condition condition,
            long baseTime,
            int topicId) {
        if (condition instanceof TopicRemovalPolicy.Operator) {
            final TopicRemovalPolicy.Operator operator = (TopicRemovalPolicy.Operator) condition;
            final TopicRemovalPolicy.Condition left = operator.getLeft();
            final TopicRemovalPolicy.Condition right = operator.getRight();
            // A TimeAfter directly under an And makes the other operand's NoSessionHas timers
            // start from that time. Only an immediate child is checked, and only one side is used.
            if (operator instanceof TopicRemovalPolicy.AndOperator) {
                // Optimise if after condition
                if (left instanceof TopicRemovalPolicy.TimeAfter) {
                    return createSessionsMonitors(right, ((TopicRemovalPolicy.TimeAfter) left).getTime(), topicId);
                }
                if (right instanceof TopicRemovalPolicy.TimeAfter) {
                    return createSessionsMonitors(left, ((TopicRemovalPolicy.TimeAfter) right).getTime(), topicId);
                }
            }
            // Other operators gather the monitors of both sides. An empty side lets the other
            // side's list be returned as is.
            final List<SessionsMonitor> leftMonitor = createSessionsMonitors(left, baseTime, topicId);
            final List<SessionsMonitor> rightMonitor = createSessionsMonitors(right, baseTime, topicId);
            if (leftMonitor.isEmpty()) {
                return rightMonitor;
            }
            else if (rightMonitor.isEmpty()) {
                return leftMonitor;
            }
            else {
                final List<SessionsMonitor> result = new ArrayList<>(leftMonitor.size() + rightMonitor.size());
                result.addAll(leftMonitor);
                result.addAll(rightMonitor);
                return result;
            }
        }
        else if (condition instanceof TopicRemovalPolicy.NoSessionHas) {
            final SessionsMonitor monitor = new SessionsMonitor((TopicRemovalPolicy.NoSessionHas) condition, baseTime);
            theSessionsMonitoring.add(topicId, monitor);
            return Collections.singletonList(monitor);
        }
        // Conditions other than operators and NoSessionHas need no session tracking.
        return Collections.emptyList();
    }

    /**
     * Create the monitor for a topic.
     *
     * @param topic The topic.
     * @param policy The removal policy.
     * @param sessionsMonitors Session monitors.
     * @param remoteTopicOrigin The remote topic origin.
     * @return The monitor, or {@code null} if the topic need not be monitored.
     */
    protected TopicMonitor createTopicMonitor(
            BasicTopic topic,
            TopicRemovalPolicy policy,
            List<SessionsMonitor> sessionsMonitors,
            RemoteTopicOrigin remoteTopicOrigin) {
        // A remote condition with an origin is reported upstream. A remote condition without an
        // origin is removed here after remote checks. A local condition with an origin is not
        // monitored at all. A local condition without an origin is removed here.
        final TopicRemovalPolicy.Condition condition = policy.getCondition();
        if (condition.needsRemoteMonitoring()) {
            // If remote policy then monitor remotely
            if (remoteTopicOrigin != null) {
                if (topic instanceof RemoteTopic) {
                    return new RemoteTopicMonitor(topic, condition, sessionsMonitors, remoteTopicOrigin);
                }
                else {
                    return new FanOutTopicMonitor(topic, condition, sessionsMonitors, remoteTopicOrigin);
                }
            }
            else {
                return new RemovalWithRemoteChecksTopicMonitor(topic, condition, sessionsMonitors, policy.getSelector());
            }
        }
        else if (remoteTopicOrigin != null) {
            // Topic is remote and has local topic removal policy so don't add to map
            return null;
        }
        else {
            // Monitor locally and if satisfied remove
            return new RemovalTopicMonitor(topic, condition, sessionsMonitors, policy.getSelector());
        }
    }

    /**
     * Periodic sampling of all current topics with conditional removal.
     */
    private void sample() {
        // Removal requests are issued only after the whole pass, grouped by creator.
        runSampling().remove();
    }

    /**
     * Run the sampling.
     *
     * @return The topics that should be removed.
     */
    private Removals runSampling() {
        final Removals removals = new Removals();
        final long currentTime = SystemTime.currentTimeMillis();
        final IntObjectProcedure<TopicMonitor> procedure = (id, monitor) -> {
            // Remote monitors never remove topics. They only report their state to the origin.
            if (monitor instanceof AbstractRemoteTopicMonitor) {
                final AbstractRemoteTopicMonitor remoteMonitor = (AbstractRemoteTopicMonitor) monitor;
                if (remoteMonitor.isSatisfiedLocally(currentTime)) {
                    if (remoteMonitor.needsDownstreamMonitoring()) {
                        // A failed or unsatisfied precheck is reported as not satisfied. The
                        // callback may run on another thread.
                        theDownstreamChecks.precheck(monitor.getTopic()).whenComplete((state, ex) ->
                            remoteMonitor.notifyRemovalState(ex == null && !state.isUnsatisfied()));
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
                // Every non-remote monitor created by createTopicMonitor is a RemovalTopicMonitor.
                removals.add(id, (RemovalTopicMonitor) monitor);
            }
        };
        final IntObjectMap<TopicMonitor> monitors;
        // The map is snapshotted under the lock and evaluated outside it. Condition checks and
        // downstream callbacks therefore never run under the manager lock. Topics added during a
        // pass are seen at the next sample.
        synchronized (this) {
            monitors = HPPCFactory.cloneMap(theTopicMonitors);
        }
        monitors.forEach(procedure);
        return removals;
    }

    @Override
    public final void topicRemoved(int topicId) {
        stopMonitoring(topicId);
    }

    /**
     * Session monitors are deregistered so that their queries stop being sampled for this topic.
     */
    private synchronized void stopMonitoring(int topicId) {
        final TopicMonitor monitor = theTopicMonitors.remove(topicId);
        if (monitor != null) {
            monitor.getSessionsMonitors().forEach(sessionsMonitor -> theSessionsMonitoring.remove(topicId, sessionsMonitor));
        }
    }

    @Override
    public final synchronized CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(int topicId) {
        final TopicMonitor monitor;
        synchronized (this) {
            monitor = theTopicMonitors.get(topicId);
        }
        if (monitor != null) {
            return monitor.queryRemovalState();
        }
        // A topic without a monitor is reported as satisfied with no subscriptions, so it never
        // holds up removal upstream.
        return CompletableFuture.completedFuture(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
    }

    /**
     * For tracking queries made about the sessions present.
     */
    @ThreadSafe
    private final class SessionsQuery {

        /**
         * The query.
         */
        private final Query<SessionProperties> theQuery;

        /**
         * Session monitors for each topic ID.
         */
        @GuardedBy("this")
        private final IntObjectMap<SessionsMonitor> theSessionsMonitors = HPPCFactory.createIntObjectMap();

        private SessionsQuery(Query<SessionProperties> query) {
            theQuery = query;
        }
        /**
         * Add a monitor.
         *
         * @param topicId The topic ID.
         * @param sessionsMonitor The session monitor.
         */
        private synchronized void addMonitor(int topicId, SessionsMonitor sessionsMonitor) {
            theSessionsMonitors.put(topicId, sessionsMonitor);
        }

        /**
         * Remove a monitor.
         *
         * @param topicId The topic ID.
         * @return whether this query should be discarded (ie it is not being used by any monitor).
         */
        private synchronized boolean removeMonitor(int topicId) {
            theSessionsMonitors.remove(topicId);
            return theSessionsMonitors.isEmpty();
        }

        /**
         * Update all session monitors with the specified query.
         *
         * @param currentTime The current time.
         */
        private synchronized void sample(long currentTime) {
            // The result is true when no session matches the query. It is evaluated once for all
            // topics that share it.
            final boolean result = !theSessionPropertiesManager.hasSession(theQuery);
            forEachMonitor(m -> m.update(currentTime, result));
        }

        /**
         * Do something with each monitor.
         *
         * @param action The action to perform.
         */
        private void forEachMonitor(Consumer<SessionsMonitor> action) {
            // This is only called with the SessionsQuery lock held.
            final IntObjectProcedure<SessionsMonitor> procedure = (id, monitor) -> action.accept(monitor);
            theSessionsMonitors.forEach(procedure);
        }
    }

    /**
     * Class for monitoring sessions.
     */
    @ThreadSafe
    private final class SessionsMonitoring {

        /**
         * Session checks that are required.
         */
        @GuardedBy("this")
        private final Map<String, SessionsQuery> theQueries = new HashMap<>();

        /**
         * For sampling.
         */
        @GuardedBy("this")
        private ScheduledFuture<?> theFuture;

        /**
         * Start monitoring.
         *
         * @param executorService The executor service.
         */
        private synchronized void start(ScheduledExecutorService executorService) {
            // Session sampling runs separately from topic sampling, at its own interval, which
            // must also be positive.
            theFuture = executorService.scheduleWithFixedDelay(
                    this::sample,
                    sessionSampleMillis,
                    sessionSampleMillis,
                    TimeUnit.MILLISECONDS);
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
         * Add a session monitor.
         *
         * @param topicId The topic ID.
         * @param monitor The monitor for the prerequisites of this NoSessionHas condition.
         */
        private synchronized void add(int topicId, SessionsMonitor monitor) {
            final TopicRemovalPolicy.NoSessionHas condition = monitor.getCondition();
            final String queryString = condition.getQueryString();
            // Queries are shared by query string, so each distinct query is run once per session
            // sample whatever the number of topics.
            final SessionsQuery query = theQueries.computeIfAbsent(
                    queryString,
                    k -> new SessionsQuery(condition.getQuery()));
            query.addMonitor(topicId, monitor);
        }

        /**
         * Remove a session monitor.
         *
         * @param topicId The topic ID.
         * @param monitor The monitor for the prerequisites of this NoSessionHas condition.
         */
        private synchronized void remove(int topicId, SessionsMonitor monitor) {
            final String queryString = monitor.getQueryString();
            // The shared query is dropped when its last topic monitor is removed.
            theQueries.compute(queryString, (k, query) -> query.removeMonitor(topicId) ? null : query);
        }

        /**
         * Sample the current state of the sessions queries.
         */
        private synchronized void sample() {
            final long currentTime = SystemTime.currentTimeMillis();
            // The lock order is SessionsMonitoring, then SessionsQuery, then SessionsMonitor. The
            // add method follows the same order.
            theQueries.forEach((k, v) -> v.sample(currentTime));
        }
    }

    /**
     * Tracks removal state of the prerequisities of a No Sessions Has condition.
     */
    @ThreadSafe
    protected static final class SessionsMonitor {

        /**
         * The no sessions has.
         */
        private final TopicRemovalPolicy.NoSessionHas theCondition;

        /**
         * The monitor will first becomes valid after this time.
         */
        private final long theStartTime;

        /**
         * The monitor will be satisfied after this time.
         */
        @GuardedBy("this")
        private long theExpiryTime = 0L;

        /**
         * Constructor.
         *
         * @param condition The no sessions has.
         * @param baseTime The base time that all prerequisite conditions will expire.
         */
        private SessionsMonitor(TopicRemovalPolicy.NoSessionHas condition, long baseTime) {
            theCondition = condition;
            final long afterMillis = condition.getAfterMillis();
            final long currentTime = SystemTime.currentTimeMillis();
            // If baseTime is in the future, the delays add up. A base of 1_000_000 with
            // afterMillis 30_000 gives a start of 1_030_000. A base of 0 or a past base counts
            // from now.
            if (baseTime != 0L && baseTime > currentTime) {
                // times are compounded
                theStartTime = baseTime + afterMillis;
            } else {
                theStartTime = currentTime + afterMillis;
            }
        }

        private String getQueryString() {
            return theCondition.getQueryString();
        }

        private TopicRemovalPolicy.NoSessionHas getCondition() {
            return theCondition;
        }

        /**
         * Update the tracking for the current state.
         *
         * @param currentTime The current time.
         * @param satisfied Whether the NoSessionHas condition is currently satisfied.
         */
        private synchronized void update(long currentTime, boolean satisfied) {
            // An expiry of 0 means "not counting". Any unsatisfied sample, or a sample before the
            // start time, resets it. The first satisfied sample sets it, for example to 100_000 +
            // forMillis 20_000 = 120_000, and later samples keep it. Detection is limited by
            // sessionSampleMillis.
            if (!satisfied || currentTime < theStartTime) {
                theExpiryTime = 0L;
            }
            else if (theExpiryTime == 0L) {
                theExpiryTime = currentTime + theCondition.getForMillis();
            }
        }

        /**
         * Check if satisfied.
         *
         * @param currentTime The current time.
         * @return Whether this conditional is satisfied.
         */
        private synchronized boolean isSatisfied(long currentTime) {
            // The monitor becomes satisfied only after a continuous satisfied stretch of forMillis
            // has ended.
            return theExpiryTime != 0L && theExpiryTime <= currentTime;
        }
    }

    /**
     * Monitors a topic and may receive notifications from the topic.
     */
    public interface TopicMonitor {

        /**
         * @return the topic.
         */
        BasicTopic getTopic();

        /**
         * @return the session monitors.
         */
        List<SessionsMonitor> getSessionsMonitors();

        /**
         * @param currentTime The current time.
         * @return whether the no sessions has condition is satisfied.
         */
        boolean checkNoSessionHas(long currentTime);

        /**
         * @param currentTime The current time.
         * @return whether the subscriptions of the topic satisfy the "subscriptions less than" condition.
         */
        boolean checkSubscriptionsLessThan(long currentTime);

        /**
         * Perform remote checks if necessary.
         *
         * @param currentTime The current time.
         * @return whether the condition is currently satisfied.
         */
        boolean isSatisfied(long currentTime);

        /**
         * @param currentTime The current time.
         * @return whether the local-only condition is currently satisfied.
         */
        boolean isSatisfiedLocally(long currentTime);

        /**
         * @param currentTime The current time.
         * @return whether the local-only condition is fully satisfied, meaning that it can never change (and never
         * require remote checks).
         */
        boolean isFullySatisfiedLocally(long currentTime);

        /**
         * @return the result of remote checks necessary to determine overall condition.
         */
        CompletableFuture<TopicRemovalStateResponse> queryRemovalState();
    }

    /**
     * Tracks the removals for a principal.
     */
    private final class PrincipalRemovals {

        /**
         * The removal selectors.
         */
        private final List<InternalTopicSelector> selectors = new ArrayList<>();

        /**
         * The topic IDs.
         */
        private final IntSet topicIds = HPPCFactory.createIntSet(32);

        /**
         * Add a selector and topic ID pair.
         *
         * @param selector A removal selector.
         * @param topicId The ID of the topic.
         */
        private void add(InternalTopicSelector selector, int topicId) {
            selectors.add(selector);
            topicIds.add(topicId);
        }

        /**
         * Perform the removals for this principal.
         *
         * @param authenticatedPrincipal The principal who created the topics.
         */
        private void remove(AuthenticatedPrincipal authenticatedPrincipal) {
            // All selectors for one principal are merged into one selector, so each creator gets a
            // single removal request per sample.
            final InternalTopicSelector selector = theTopicSelectorParser.serverSelectorSet(selectors);
            theTopicRemovalServices.removeTopics(
                    authenticatedPrincipal,
                    selector, new CommandService.ServiceCallback<Integer>() {

                @Override
                public void respond(Integer response) {
                    // Monitoring stops for every topic in the batch once the request succeeds.
                    for (IntCursor cursor : topicIds) {
                        stopMonitoring(cursor.value);
                    }
                }

                @Override
                public void fail(ErrorReason errorReason, String errorMessage) {
                    // Cluster routing and repartition failures keep the topics monitored, so the
                    // next sample retries them. Any other failure stops monitoring to avoid
                    // repeated attempts.
                    if (errorReason != ErrorReason.CLUSTER_ROUTING && errorReason != ErrorReason.CLUSTER_REPARTITION) {
                        for (IntCursor cursor : topicIds) {
                            stopMonitoring(cursor.value);
                        }
                    }
                    LOG.error("TOPIC_REMOVAL_FAILED_TO_REMOVE", selector, errorReason, errorMessage);
                }
            });
        }
    }

    /**
     * Topic removal state returned from sampling.
     */
    private final class Removals {

        /**
         * Removals by principal.
         */
        private final Map<AuthenticatedPrincipal, PrincipalRemovals> byPrincipal = new HashMap<>();

        /**
         * Add the removal for a topic.
         *
         * @param topicId The ID of the topic.
         * @param monitor The monitor for the topic.
         */
        private void add(int topicId, RemovalTopicMonitor monitor) {
            final BasicTopic topic = monitor.getTopic();
            // Removal is requested as the principal decoded from the topic's _CREATOR property.
            // The principal then serves as a HashMap key.
            final AuthenticatedPrincipal authenticatedPrincipal = ServerPropertyUtils.decodeCreator(
                    topic.getTopicSpecification().getProperties().get("_CREATOR"));
            final String topicPath = topic.getPath();
            InternalTopicSelector selector = monitor.getSelector();
            // With no policy selector, only this exact path is removed. A policy selector may
            // match further topics.
            if (selector == null) {
                LOG.debug("TOPIC_REMOVAL_REMOVING_TOPIC", topicPath, authenticatedPrincipal);
                // An exact match based on the topic selector:
                selector = theTopicSelectorParser.topicPathToSelector(topicPath);
            }
            else {
                LOG.info("TOPIC_REMOVAL_REMOVING_SELECTOR", selector, topicPath, authenticatedPrincipal);
            }
            byPrincipal.computeIfAbsent(authenticatedPrincipal, k -> new PrincipalRemovals()).add(selector, topicId);
        }

        private void remove() {
            byPrincipal.forEach((k, v) -> v.remove(k));
        }
    }

    @Immutable
    private abstract class AbstractTopicMonitor implements TopicMonitor {

        /**
         * The topic.
         */
        private final BasicTopic theTopic;

        /**
         * The condition.
         */
        private final TopicRemovalPolicy.Condition theCondition;

        /**
         * Session monitors for contained NoSessionHas conditions.
         */
        private final List<SessionsMonitor> theSessionsMonitors;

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
            // This is true if any one of the session monitors has expired. An empty list gives
            // false.
            return theSessionsMonitors.stream().filter(sm -> sm.isSatisfied(currentTime)).findAny().isPresent();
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

        protected final TopicRemovalPolicy.Condition getCondition() {
            return theCondition;
        }

        protected final CompletableFuture<TopicRemovalStateResponse> queryDownstreamRemovalState() {
            if (!isSatisfiedLocally(SystemTime.currentTimeMillis())) {
                return CompletableFuture.completedFuture(TopicRemovalStateResponse.UNSATISFIED);
            }

            if (!needsDownstreamMonitoring()) {
                return CompletableFuture.completedFuture(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
            }

            final CompletableFuture<TopicRemovalStateResponse> cf = new CompletableFuture<>();
            final BasicTopic topic = getTopic();

            // A downstream failure or an unsatisfied response yields UNSATISFIED.
            theDownstreamChecks.query(topic).whenComplete((response, ex) -> {
                if (ex == null && response.isSatisfied()) {
                    final TopicRemovalMonitor monitor = topic.getTopicRemovalMonitor();
                    final int maxSubscribers = monitor.getSubscriptionsLessThanNumber();
                    // A value of -1 means the policy sets no subscription limit.
                    if (maxSubscribers == -1) {
                        cf.complete(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
                    }
                    else {
                        // With a limit of 10, 4 remote plus 3 local gives 7, so the response
                        // carries 7. A total of 10 or more is UNSATISFIED.
                        final int subscribers = response.getSubscriptionCount() + monitor.getCurrentNumberOfSubscribers();
                        if (subscribers < maxSubscribers) {
                            cf.complete(new TopicRemovalStateResponse(subscribers));
                        }
                        else {
                            cf.complete(TopicRemovalStateResponse.UNSATISFIED);
                        }
                    }
                }
                else {
                    cf.complete(TopicRemovalStateResponse.UNSATISFIED);
                }
            });
            return cf;
        }

        protected boolean needsDownstreamMonitoring() {
            // Downstream checks need both a policy that asks for them and at least one remote
            // server session.
            return getCondition().needsDownstreamMonitoring() && sessionCounts.hasRemoteServerSession();
        }
    }

    /**
     * Topic monitoring that performs removal without remote checks.
     */
    @Immutable
    protected class RemovalTopicMonitor extends AbstractTopicMonitor {

        /**
         * The selector that will be used to remove the topic.
         */
        private final InternalTopicSelector theRemoveSelector;

        protected RemovalTopicMonitor(
              BasicTopic topic,
              TopicRemovalPolicy.Condition condition,
              List<SessionsMonitor> sessionsMonitors,
              InternalTopicSelector removeSelector) {
            super(topic, condition, sessionsMonitors);
            theRemoveSelector = removeSelector;
        }

        public final InternalTopicSelector getSelector() {
            return theRemoveSelector;
        }

        /**
         * @return the remote state of the topic. This should never be called.
         */
        @Override
        public CompletableFuture<TopicRemovalStateResponse> queryRemovalState() {
            throw new AssertionError();
        }
    }

    /**
     * Topic monitoring that will perform remote checks (if necessary) when being removed.
     */
    @ThreadSafe
    protected class RemovalWithRemoteChecksTopicMonitor extends RemovalTopicMonitor {

        /**
         * The future for the current query to remote servers.
         */
        private CompletableFuture<TopicRemovalStateResponse> theFuture = null;

        protected RemovalWithRemoteChecksTopicMonitor(
              BasicTopic topic,
              TopicRemovalPolicy.Condition condition,
              List<SessionsMonitor> sessionsMonitors,
              InternalTopicSelector removeSelector) {
            super(topic, condition, sessionsMonitors, removeSelector);
        }

        /**
         * Check the local condition and, where it is not fully satisfied, start or collect remote checks.
         *
         * @param currentTime The current time.
         * @return whether the condition is satisfied; {@code false} while remote checks are pending.
         */
        @Override
        public boolean isSatisfied(long currentTime) {
            // This is a poll-based state machine driven once per sample. If the condition is
            // locally unsatisfied, any pending check is cancelled. If it is fully satisfied
            // locally, no remote check is needed. Otherwise the first call starts checks and
            // returns false, and later calls poll the future without blocking. Removal therefore
            // takes at least two sample periods, which is 10 seconds by default.
            if (!isSatisfiedLocally(currentTime)) {
                synchronized (this) {
                    if (theFuture != null) {
                        theFuture.cancel(true);
                        theFuture = null;
                    }
                }
                return false;
            }
            else if (isFullySatisfiedLocally(currentTime)) {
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
                else {
                    final TopicRemovalStateResponse response = theFuture.getNow(null);
                    if (response == null) {
                        return false;
                    }
                    else {
                        // The result is consumed so that the next time the condition holds only
                        // partly, a fresh remote check is started.
                        theFuture = null;
                        // The local and remote counts are summed against the limit. With a limit
                        // of 5, 2 local plus 2 remote gives 4, which is satisfied. 3 plus 2 gives
                        // 5, which is not.
                        return response.isSatisfied() && isSubscriptionCountSatisfied(topic, response.getSubscriptionCount());
                    }
                }
            }
        }

        private CompletableFuture<TopicRemovalStateResponse> performRemoteChecks(BasicTopic topic) {
            if (needsDownstreamMonitoring()) {
                // An unsatisfied precheck skips the query. Any exception becomes UNSATISFIED, so a
                // failed check never leads to removal.
                return theDownstreamChecks.precheck(topic).thenCompose(results ->
                    results.isUnsatisfied()
                            ? CompletableFuture.completedFuture(TopicRemovalStateResponse.UNSATISFIED)
                            : remoteChecks(topic, results)).exceptionally(e ->  TopicRemovalStateResponse.UNSATISFIED);
            }
            else {
                return remoteChecks(topic, null);
            }
        }

        /**
         * Perform remote checks (if necessary).
         *
         * @param topic The topic.
         * @param hasUnknownDownstreamState The state monitoring.
         * @return The future of the remote state.
         */
        protected CompletableFuture<TopicRemovalStateResponse> remoteChecks(
                BasicTopic topic,
                Predicate<ServerMultiplexer> hasUnknownDownstreamState) {
            // With no remote server sessions there is nothing downstream to ask.
            if (!needsDownstreamMonitoring()) {
                return CompletableFuture.completedFuture(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
            }
            return theDownstreamChecks.query(topic, hasUnknownDownstreamState);
    }

        private boolean isSubscriptionCountSatisfied(BasicTopic topic, int remoteNumber) {
            final TopicRemovalMonitor monitor = topic.getTopicRemovalMonitor();
            final int maximumCount = monitor.getSubscriptionsLessThanNumber();
            // A value of -1 means the policy sets no subscription limit.
            if (maximumCount == -1) {
                return true;
            }
            return monitor.getCurrentNumberOfSubscribers() + remoteNumber < maximumCount;
        }
    }

    /**
     * Topic monitoring using notification of topic removal state changes from remote servers.
     */
    @ThreadSafe
    abstract class AbstractRemoteTopicMonitor extends AbstractTopicMonitor {

        /**
         * The origin for making topic removal state changes.
         */
        private final RemoteTopicOrigin theTopicOrigin;

        /**
         * The last known local state.
         */
        @GuardedBy("this")
        private boolean lastSatisfied = true;

        /**
         * Whether a notification of state change is pending.
         */
        @GuardedBy("this")
        private boolean notificationPending = false;

        AbstractRemoteTopicMonitor(
              BasicTopic topic,
              TopicRemovalPolicy.Condition condition,
              List<SessionsMonitor> sessionsMonitors,
              RemoteTopicOrigin topicOrigin) {
            super(topic, condition, sessionsMonitors);
            theTopicOrigin = topicOrigin;
        }

        final synchronized void notifyRemovalState(boolean satisfied) {
            // At most one state notification is outstanding, and it is sent only when the state
            // differs from lastSatisfied. A change seen while one is pending is not queued; a
            // later sample call picks it up. Because lastSatisfied starts true, the first report
            // of false is always sent.
            if (!notificationPending && satisfied != lastSatisfied) {
                notificationPending = true;
                lastSatisfied = satisfied;
                // The completion callback takes this same lock. If the future is already done it
                // runs inline, which the reentrant lock allows.
                theTopicOrigin.notifyTopicRemovalState(
                        getTopic().getPath(),
                        satisfied).whenComplete((r, ex) -> notificationComplete(ex != null)
                );
            }
        }

        /**
         * Clears the pending flag so the next sample may notify again. A true argument flips
         * lastSatisfied back, so the same state again differs from it and is sent on a later call.
         */
        private synchronized void notificationComplete(boolean success) {
            if (success) {
                lastSatisfied = !lastSatisfied;
            }
            notificationPending = false;
        }
    }

    /**
     * Topic monitoring using notification of topic removal state changes from remote servers.
     */
    @ThreadSafe
    final class RemoteTopicMonitor extends AbstractRemoteTopicMonitor {

        RemoteTopicMonitor(
              BasicTopic topic,
              TopicRemovalPolicy.Condition condition,
              List<SessionsMonitor> sessionsMonitors,
              RemoteTopicOrigin topicOrigin) {
            super(topic, condition, sessionsMonitors, topicOrigin);
        }

        @Override
        public CompletableFuture<TopicRemovalStateResponse> queryRemovalState() {
            // Only the local subscriber count is reported. This monitor never queries downstream.
            if (isSatisfiedLocally(SystemTime.currentTimeMillis())) {
                final TopicRemovalMonitor monitor = getTopic().getTopicRemovalMonitor();
                return CompletableFuture.completedFuture(
                    monitor.getSubscriptionsLessThanNumber() == -1
                        ? TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS
                        : new TopicRemovalStateResponse(monitor.getCurrentNumberOfSubscribers()));
            }
            return CompletableFuture.completedFuture(TopicRemovalStateResponse.UNSATISFIED);
        }

        @Override
        protected boolean needsDownstreamMonitoring() {
            return false;
        }
    }

    /**
     * Topic monitoring using notification of topic removal state changes from remote servers and fanning out to local clients.
     */
    @ThreadSafe
    final class FanOutTopicMonitor extends AbstractRemoteTopicMonitor {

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
}
