/*
 * Keeps one outbound session to a primary server and feeds topics from it into the local server.
 * start opens the session and sets the topic details level; when that succeeds it starts every
 * registered link. A lifecycle state machine (CLOSED, STARTING, STARTED, CLOSING, RESTARTING,
 * FAILED) is held in an AtomicReference and changed only by compare-and-set. This decides which of
 * the session listener, future callbacks and scheduler tasks acts. When the session is lost or
 * start fails, closeClient tears everything down and returns to CLOSED, then scheduleRestart
 * arranges a later restart. Links create and remove local topics through addTopic and removeTopic,
 * which go through TopicServices, and removal-state queries are answered from the local topic
 * tree.
 */
package com.dortaria.diffusion.fanout;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicAddException;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.internal.routing.RemoteServerTopicRouting;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.removal.TopicRemovalContext;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link FanOutClient}.
 *
 */
@ThreadSafe
final class FanOutClientImpl implements FanOutClient {

    private static final Logger LOG = I18nLogger.getLogger(FanOutClientImpl.class);

    private final String theName;

    private final String theUrl;

    private final SessionFactory theSessionFactory;

    private final TopicServices theTopicServices;

    /**
     * Delay in milliseconds before a scheduled restart; zero or less disables automatic restarts.
     */
    private final int theRetryDelay;

    private final ScheduledExecutorService theScheduler;

    private final TopicTree theTopicTree;

    private final TopicRemovalContext theTopicRemovalContext;

    // Read concurrently while links are started and closed
    private final List<FanOutLink> theLinks = new CopyOnWriteArrayList<>();

    /**
     * Starts CLOSED; every transition is a compare-and-set, so when callbacks race only one of
     * them performs a teardown or restart.
     */
    private final AtomicReference<State> theState = new AtomicReference<>(State.CLOSED);

    /**
     * At most one restart task is kept: an older one is cancelled before a new one is scheduled,
     * and closeClient cancels it too.
     */
    private volatile ScheduledFuture<?> theScheduledStart = null;

    // Limits the reconnect message to once until the next successful connection
    private volatile boolean thisHasLoggedRestartMessage = false;

    /**
     * Set on each successful open and never cleared; used only for logging and toString.
     */
    private volatile SessionId theSessionId;

    /**
     * Null before the first session opens and after closeClient; readers copy it to a local first
     * because another thread may clear it.
     */
    private volatile InternalTopics theTopicsFeature;

    /**
     * Constructor.
     */
    FanOutClientImpl(
        String name,
        String url,
        SessionFactory sessionFactory,
        TopicServices topicServices,
        int retryDelay,
        ScheduledExecutorService scheduler,
        TopicTree topicTree,
        TopicRemovalContext topicRemovalContext) {
        theName = name;
        theUrl = url;
        theSessionFactory = sessionFactory;
        theTopicServices = topicServices;
        theRetryDelay = retryDelay;
        theScheduler = scheduler;
        theTopicTree = topicTree;
        theTopicRemovalContext = topicRemovalContext;
    }

    /**
     * Returns null when no session is open or the primary cannot take missing-topic notifications.
     * Otherwise the returned notifier forwards to the primary, and its future completes with null
     * even on failure, after a warning is logged.
     */
    @Override
    public MissingTopicNotifier getMissingTopicNotifier(SessionId origin, InternalTopicSelector topicSelector) {
        final InternalTopics topics = theTopicsFeature;
        if (topics == null) {
            LOG.info("FANOUT_MISSING_TOPIC_DELIVERY_FAILURE", theName, topicSelector, origin, theUrl);
            return null;
        }

        if (!topics.supportsMissingTopicNotifications()) {
            LOG.debug(
                    "Fan-out connection {} failed to propagate missing topic notification for selector '{}' by "
                    + "session '{}' because they are not supported by the primary server at '{}'.",
                    theName, topicSelector, origin, theUrl);
            return null;
        }

        return (selector, properties, serverNames, serverIds) -> topics
            .notifyMissingTopic(selector, properties, serverNames, serverIds).handle((r, ex) -> {
                if (ex != null) {
                    LOG.warn("FANOUT_MISSING_TOPIC_SERVICE_FAILURE", theName, selector, origin, theUrl, ex);
                }
                return null;
            });
    }

    @Override
    public void addLink(FanOutLink link) {
        // Links are accepted only while CLOSED; otherwise the call is ignored. Links are started
        // only by startLinks after a successful start.
        if (getState() == State.CLOSED) {
            theLinks.add(link);
        }
    }

    @Override
    public List<FanOutLink> getLinks() {
        // Returns a snapshot copy, so callers cannot change the registered links.
        return new ArrayList<>(theLinks);
    }

    @Override
    public String getUrl() {
        return theUrl;
    }

    @Override
    public synchronized void start() {
        // Synchronized with restart so that only one startClient runs at a time. Acts only from
        // CLOSED, so a FAILED or already running client ignores start.
        if (compareAndSetState(State.CLOSED, State.STARTING)) {
            startClient();
        }
    }

    /**
     * Only called from the scheduler.
     */
    private synchronized void restart() {
        // Does nothing if the state has moved on from RESTARTING since the task was scheduled.
        if (compareAndSetState(State.RESTARTING, State.STARTING)) {
            startClient();
        }
    }

    private void startClient() {
        try {
            // Opening is synchronous; failures arrive as the exceptions caught below.
            final Session session =
                configureSession()
                    .open(theUrl);

            theSessionId = session.getSessionId();
            final InternalTopics topics = session.feature(InternalTopics.class);
            theTopicsFeature = topics;

            topics.disableValueCaching();
            ((RemoteServerTopicRouting) topics.getTopicRouting()).setTopicRemovalStateQueryHandler(this);

            // Links start only after the primary acknowledges the details level and only if the
            // state is still STARTING. If the session listener has meanwhile moved the client to
            // CLOSING, the links are not started.
            topics.setTopicDetailsLevel()
                .thenAccept(ignored -> {
                    if (theState.compareAndSet(State.STARTING, State.STARTED)) {
                        startLinks(topics);
                    }

                })
                .exceptionally(e -> {
                    LOG.debug("SetTopicDetailsLevel failed", e);
                    // Tears down and reschedules only if still STARTING, so a failure that races
                    // with a session-close teardown does not close twice.
                    if (theState.compareAndSet(State.STARTING, State.CLOSING)) {
                        closeClient();
                        scheduleRestart();
                    }

                    return null;
                });
        } catch (SessionClosedException ex) {
            // At error level only the message is logged; the full exception is logged only when
            // error logging is off and debug is on.
            if (LOG.isErrorEnabled()) {
                LOG.error("FANOUT_CLIENT_FAILED_TO_CONNECT", theName, theUrl, ex.getLocalizedMessage());
            } else {
                LOG.debug("FANOUT_CLIENT_FAILED_TO_CONNECT", theName, theUrl, "", ex);
            }

            // Connection failure: back to CLOSED so that scheduleRestart, which needs CLOSED, can
            // arrange a retry.
            if (compareAndSetState(State.STARTING, State.CLOSED)) {
                scheduleRestart();
            }
        } catch (IllegalStateException | AuthenticationException ex) {
            // Cannot connect so just wait for start
            theState.set(State.FAILED);

            // No restart is scheduled here, and none of this class's transitions leave FAILED, so
            // the client stays idle.
            if (LOG.isErrorEnabled()) {
                LOG.error("FANOUT_CLIENT_FAILED_TO_CONNECT", theName, theUrl, ex.getLocalizedMessage(), ex);
            }
        }
    }

    private SessionFactory configureSession() {
        return theSessionFactory
            .listener((session, oldState, newState) -> {
                // Clearing the flag lets the next loss of connection log the reconnect-scheduling
                // message again.
                if (newState == Session.State.CONNECTED_ACTIVE) {
                    thisHasLoggedRestartMessage = false;
                    LOG.info("FANOUT_CLIENT_CONNECTED", theName, session, theUrl);
                } else if (newState == Session.State.RECOVERING_RECONNECT) {
                    LOG.error("FANOUT_CLIENT_RECONNECTING", theName, session);
                } else {
                    LOG.info("FANOUT_CLIENT_SESSION_STATE_CHANGED", theName, session, oldState, newState);
                    // tryClosing succeeds only from STARTED or STARTING. When closeClient closes
                    // the session itself, the state is already CLOSING, so this branch does not
                    // run a second teardown.
                    if (newState.isClosed() && tryClosing()) {
                        closeClient();
                        LOG.error("FANOUT_CLIENT_LOST_CONNECTION", theName, session, theUrl);
                        scheduleRestart();
                    }
                }
            }).errorHandler((session, error) -> LOG.warn("FANOUT_CLIENT_SESSION_ERROR", theName, session, error));
    }

    private void startLinks(InternalTopics topics) {
        if (getState() == State.STARTED) {
            try {
                // Links start in registration order. A SessionClosedException from one link stops
                // the loop, and closeClient then closes all links, including those already
                // started.
                for (FanOutLink link : theLinks) {
                    link.start(topics);
                }
            } catch (SessionClosedException ex) {
                if (compareAndSetState(State.STARTED, State.CLOSING)) {
                    LOG.error("FANOUT_CLIENT_LOST_CONNECTION", theName, theSessionId, theUrl, ex);
                    closeClient();
                    scheduleRestart();
                }
            }
        }
    }

    @Override
    public synchronized void addTopic(String topicPath, TopicSpecification specification) throws TopicAddException {
        // Synchronized with start and restart. Topics are added only while STARTED and are
        // silently ignored otherwise; an existing topic counts as success and is only logged.
        if (getState() == State.STARTED) {
            Pair<UniversalTopic, TopicControl.AddTopicResult> result =
                theTopicServices.addFanOutTopic(topicPath, specification, this);

            if (result.getSecond() == TopicControl.AddTopicResult.EXISTS) {
                LOG.debug("Fan-out connection {} creating topic {} but topic already exists", this, topicPath);
            }
            else {
                LOG.debug("Fan-out connection '{}' added topic '{}'", this, topicPath);
            }
        }
    }

    @Override
    public void removeTopic(String path) {
        final Topic topic = theTopicTree.findTopic(path);

        if (topic == null) {
            // There is no such topic
            return;
        }

        // A path with no local topic is a no-op.
        removeNonReplicatedNonReferenceTopics(Collections.singletonList(topic));
    }

    @Override
    public void removeTopics(InternalTopicSelector selector) {
        LOG.info("FANOUT_CLIENT_REMOVING_TOPICS", this, selector);
        final Collection<Topic> topicsToRemove = theTopicTree.selectTopicsUnordered(selector);
        removeNonReplicatedNonReferenceTopics(topicsToRemove);
    }

    private void removeNonReplicatedNonReferenceTopics(Collection<Topic> topics) {
        // Replicated topics and reference topics are never removed by fan-out, even when the
        // selector matches them.
        theTopicServices.removeTopics(
            topics, t -> !t.isReplicated() && !(t instanceof ReferenceTopic), OperationType.FANOUT);
    }

    /**
     * Schedule a restart if a retry delay is configured.
     */
    private void scheduleRestart() {
        // Needs a positive delay and the CLOSED state. For example, with a delay of 5000 the state
        // becomes RESTARTING and restart runs 5 seconds later, moving to STARTING. With a delay of
        // 0 the client simply stays CLOSED.
        if ((theRetryDelay > 0) &&
            compareAndSetState(State.CLOSED, State.RESTARTING)) {

            if (!thisHasLoggedRestartMessage) {
                LOG.info("FANOUT_CLIENT_SCHEDULING_RECONNECT", theName, theUrl, theRetryDelay);
                thisHasLoggedRestartMessage = true;
            }

            final ScheduledFuture<?> scheduled = theScheduledStart;
            if (scheduled != null) {
                // Replaces any pending restart so only one is outstanding.
                scheduled.cancel(true);
            }
            theScheduledStart = theScheduler.schedule(
                this::restart,
                theRetryDelay,
                TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Force the session closed.
     */
    void forceClose() {
        // Only closes the session; state changes and any restart are left to the session listener
        // installed by configureSession.
        final InternalTopics topics = theTopicsFeature;
        if (topics != null) {
            topics.getSession().close();
        }
    }

    private void closeClient() {
        // Cancel pending scheduled tasks if necessary
        final ScheduledFuture<?> scheduled = theScheduledStart;
        if (scheduled != null) {
            scheduled.cancel(true);
        }

        for (FanOutLink link : theLinks) {
            link.close();
        }

        final InternalTopics topics = theTopicsFeature;
        if (topics != null) {
            topics.getSession().close();
        }
        theTopicsFeature = null;

        // From this point nothing should happen until a new server session starts.
        // (should only be possible to move to STARTING from here)
        compareAndSetState(State.CLOSING, State.CLOSED);
    }

    /**
     * @return
     *             The current {@link State}
     */
    State getState() {
        return theState.get();
    }

    private boolean compareAndSetState(State oldState, State newState) {
        // Every failed attempt is logged as a warning, including expected losses of a race.
        if (theState.compareAndSet(oldState, newState)) {
            LOG.info("FANOUT_CLIENT_STATE_CHANGED", this, newState);
            return true;
        }
        else {
            LOG.warn("FANOUT_CLIENT_STATE_INVALID", this, oldState, newState, theState);
            return false;
        }
    }

    private boolean tryClosing() {
        // Both running states may close; any other state means a teardown is already under way or
        // nothing is running.
        if (theState.compareAndSet(State.STARTED, State.CLOSING)
            || theState.compareAndSet(State.STARTING, State.CLOSING)) {
            LOG.info("FANOUT_CLIENT_STATE_CHANGED", this, State.CLOSING);
            return true;
        }
        else {
            LOG.warn("FANOUT_CLIENT_STATE_INVALID", this, State.STARTED, State.CLOSING, theState);
            return false;
        }
    }

    @Override
    public CompletableFuture<Void> notifyTopicRemovalState(String path, boolean satisfied) {
        // Forwards to the primary's routing when a session is open; otherwise completes at once
        // with null.
        final InternalTopics topicsFeature = theTopicsFeature;
        if (topicsFeature != null) {
            RemoteServerTopicRouting topicRouting = (RemoteServerTopicRouting) topicsFeature.getTopicRouting();
            return topicRouting.notifyTopicRemovalState(path, satisfied);
        }

        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(String path) {
        final Topic topic = theTopicTree.findTopic(path);
        // A missing topic, or one not in FANOUT state, is reported as satisfied with no
        // subscriptions; otherwise the local removal context decides by topic id.
        if (topic == null || topic.getTopicState() != TopicState.FANOUT) {
            return CompletableFuture.completedFuture(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
        }

        return theTopicRemovalContext.queryTopicRemovalState(topic.getTopicId());
    }

    @Override
    public String toString() {
        final SessionId sessionId = theSessionId;
        // Gives the name alone before the first session, and "name : sessionId" afterwards.
        return sessionId == null ?
            theName :
            String.format("%s : %s", theName, sessionId);
    }
}
