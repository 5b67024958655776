/*
 * Tracks the topics published by one named remote server and keeps the remote topic views that
 * take their source topics from it. Connect and disconnect events from the registry are put on a
 * serial dispatcher, so each is handled apart from the registry's call. On connect, a topic stream
 * over every path feeds RemoteServerTopicStream, which creates, updates and removes RemoteTopic
 * entries. A fresh subscription queue then calls back subscribeView and unsubscribe on the
 * background pool. View changes update the view map under the instance lock and touch topics only
 * while connected. Subscribe and unsubscribe requests are queued after the lock is released.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.topic.RemoteTopicOrigin;
import com.dortaria.diffusion.api.internal.topic.TopicAddException;
import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalDetails;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.internal.routing.RemoteServerTopicRouting;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.comms.connector.ReadinessConditions;
import com.dortaria.diffusion.data.RemoteServerContext;
import com.dortaria.diffusion.data.TopicFactory;
import com.dortaria.diffusion.data.TopicIdGenerator;
import com.dortaria.diffusion.dispatcher.SerialDispatcher;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.statistics.RemoteServerMetrics;
import com.dortaria.diffusion.statistics.collectors.RemoteServerRegisterableMetrics;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.removal.TopicRemovalContext;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewContext;
import com.dortaria.diffusion.topics.views.TopicViewContextFactory;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.management.ReferenceSourceMappings;
import com.dortaria.diffusion.topics.views.management.TopicViewStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link RemoteServerTopicManager}.
 */
@ThreadSafe
final class RemoteServerTopicManagerImpl
    implements
        RemoteServerTopicManager,
        RemoteServerSubscriptionHandler,
        RemoteServerContext,
        RemoteTopicOrigin {
    private static final Logger LOG =
        I18nLogger.getLogger(RemoteServerTopicManagerImpl.class);

    private final String theServerName;

    private final TopicFactory theTopicFactory;

    private final RemoteTopicServices theRemoteTopicServices;

    private final ServerTopicSelectorParser theTopicSelectorParser;

    private final TopicContext theTopicContext;

    private final TopicRemovalContext theTopicRemovalContext;

    private final ReadinessConditions theReadinessConditions;

    private final RemoteTopics theTopics;

    private final TopicSelector theFullSelector;

    private final SerialDispatcher theSerialDispatcher;

    private final TopicIdGenerator theTopicIdGenerator;

    private final TopicViewStore theTopicViewStore;

    private final ScheduledExecutorService theExecutor;

    private final RemoteServerRegisterableMetrics theMetrics;

    /**
     * Views keyed by name. They are kept while disconnected so that remoteServerConnected can
     * subscribe each of them on the next connect.
     */
    @GuardedBy("this")
    private final Map<String, TopicViewModel> theTopicViews = new HashMap<>();

    /**
     * Set on connect. Cleared on disconnect, when adding the topic stream fails, or when a
     * subscribe or unsubscribe fails with a closed session. All topic and subscription work is
     * skipped while it is false.
     */
    @GuardedBy("this")
    private boolean thisIsConnected = false;

    /**
     * Topics feature of the current session, or null when no session is held. subscribeView,
     * unsubscribe and notifyTopicRemovalState use it to reach the remote server.
     */
    @GuardedBy("this")
    private InternalTopics theTopicsFeature;

    @GuardedBy("this")
    private RemoteServerRegistry.RemoteServerListenerRegistration theListenerRegistration;

    @GuardedBy("this")
    private RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration theQueryHandlerRegistration;

    /**
     * The null queue while disconnected, and a per-connection queue otherwise. It is volatile
     * because the view methods read it after leaving the synchronized block.
     */
    @GuardedBy("this")
    private volatile RemoteServerSubscriptionQueue theSubscriptionQueue =
        RemoteServerNullSubscriptionQueue.NULL_QUEUE;

    RemoteServerTopicManagerImpl(
        String serverName,
        TopicFactory topicFactory,
        RemoteTopicServices remoteTopicServices,
        ServerTopicSelectorParser topicSelectorParser,
        TopicContext topicContext,
        TopicRemovalContext topicRemovalContext,
        ReadinessConditions readinessConditions,
        ServerThreadPools serverThreadPools,
        RemoteTopics topics,
        TopicIdGenerator topicIdGenerator,
        TopicViewStore topicViewStore,
        RemoteServerRegisterableMetrics metrics) {

        theServerName = serverName;
        theTopicFactory = topicFactory;
        theRemoteTopicServices = remoteTopicServices;
        theTopicSelectorParser = topicSelectorParser;
        theTopicContext = topicContext;
        theTopicRemovalContext = topicRemovalContext;
        theReadinessConditions = readinessConditions;
        theTopics = topics;
        theTopicIdGenerator = topicIdGenerator;
        theTopicViewStore = topicViewStore;

        // The "*.*" selector is used for the topic stream, so that every topic this session
        // subscribes to reaches RemoteServerTopicStream.
        theFullSelector = theTopicSelectorParser.parse("*.*");
        theExecutor = serverThreadPools.getBackgroundThreadPool();
        // Connection events are put on this dispatcher instead of being handled on the registry's
        // calling thread.
        theSerialDispatcher = new SerialDispatcher(theExecutor, 5);
        theMetrics = metrics;
    }

    @Override
    public String getServerName() {
        return theServerName;
    }

    @Override
    public TopicContext getTopicContext() {
        return theTopicContext;
    }

    @Override
    public RemoteServerMetrics getMetrics() {
        return theMetrics;
    }

    @Override
    public synchronized void register(RemoteServerRegistry registry) {
        // Registers metrics, a connection listener for this server name and a handler for topic
        // removal state queries. dispose undoes all three registrations.
        theMetrics.register();
        theListenerRegistration =
            registry.registerListener(theServerName, new RemoteServerListener() {
                @Override
                public void onRemoteServerConnected(String serverName, Session session) {
                    theSerialDispatcher.put(() -> remoteServerConnected(session));
                }

                @Override
                public void onRemoteServerDisconnected(String serverName) {
                    theSerialDispatcher.put(() -> remoteServerDisconnected());
                }
            });

        theQueryHandlerRegistration =
            registry.registerTopicRemovalStateQueryHandler(
                theServerName,
                this::queryTopicRemovalState);
    }

    @Override
    public void addRemoteTopicView(TopicViewModel newView) {
        // The view must belong to this manager's server.
        assert newView.getServerName().get().equals(theServerName);

        synchronized (this) {
            theTopicViews.put(newView.getName(), newView);
            // While disconnected, the view is only recorded, and the return also skips the
            // subscribe below. remoteServerConnected subscribes it later.
            if (!thisIsConnected) {
                return;
            }
            // Remote topics that already exist and that the view's source selector matches are
            // monitored for the view straight away.
            theTopics.forEachSelectedBy(
                newView.getSourceSelector(),
                topic -> theRemoteTopicServices.monitorRemoteTopicForView(topic, newView));
        }

        // The actual subscription runs later on the queue's task through subscribeView, outside
        // this lock.
        theSubscriptionQueue.subscribe(newView);
    }

    @Override
    public void replaceRemoteTopicView(
        TopicViewModel newView,
        ReferenceSourceMappings sourceMappings,
        Consumer<ReferenceTopic> toRemove,
        TopicViewContextFactory contextFactory) {

        final String viewName = newView.getName();
        final List<String> remoteTopicRemovals = new ArrayList<>();

        synchronized (this) {
            final TopicViewModel oldView = theTopicViews.put(viewName, newView);

            // Replacing requires a view already installed under this name.
            assert oldView != null;

            // Nothing more to do until connected
            if (!thisIsConnected) {
                return;
            }

            // Every topic matched by the old selector starts as a removal candidate.
            final Map<String, RemoteTopic> removals = new HashMap<>();
            theTopics.forEachSelectedBy(
                oldView.getSourceSelector(),
                topic -> {
                    removals.put(topic.getPath(), topic);
                });

            final Map<String, RemoteTopic> updates = new HashMap<>();
            theTopics.forEachSelectedBy(
                newView.getSourceSelector(),
                topic -> {
                    final String path = topic.getPath();
                    updates.put(path, topic);
                    // A topic also matched by the new selector is taken out of the candidates. For
                    // example, if the old selector matches A and B and the new one matches B and
                    // C, removals ends as {A} and updates as {B, C}.
                    removals.remove(path);
                });

            removals.values().forEach(topic -> {
                // onTopicViewRemoved returning true means the topic had this view. Its reference
                // mappings are then re-evaluated. A topic left with no views at all is queued for
                // removal from the remote server.
                if (topic.onTopicViewRemoved(viewName)) {
                    sourceMappings.evaluateRemovalOfTopicViewFromTopic(topic, viewName, toRemove);

                    if (!topic.hasTopicViews()) {
                        remoteTopicRemovals.add(topic.getPath());
                    }
                }
            });

            updates.values().forEach(topic -> {
                final TopicViewContext context = contextFactory.getContext(topic, newView);
                // A null context means the new view no longer applies to this topic, so it is
                // handled the same way as a topic that only the old view selected.
                if (context == null) {
                    if (topic.onTopicViewRemoved(viewName)) {
                        sourceMappings.evaluateRemovalOfTopicViewFromTopic(topic, viewName, toRemove);

                        if (!topic.hasTopicViews()) {
                            remoteTopicRemovals.add(topic.getPath());
                        }
                    }
                }
                else {
                    // Otherwise the topic takes the new view's context and its reference mappings
                    // are re-evaluated.
                    topic.replaceTopicView(context, theTopicViewStore);
                    sourceMappings.evaluateRemovalOfTopicViewFromTopic(topic, viewName, toRemove);
                }
            });

            // Removal from theTopics happens inside the lock. The matching remote unsubscribe is
            // queued outside it, below.
            remoteTopicRemovals.forEach(path -> removeTopic(path));
        }

        if (!remoteTopicRemovals.isEmpty()) {
            theSubscriptionQueue.unsubscribe(remoteTopicRemovals);
        }

        // The new view is always resubscribed, so that topics matched by the changed selector are
        // delivered.
        theSubscriptionQueue.subscribe(newView);
    }

    @Override
    public void insertRemoteTopicView(
        TopicViewModel view,
        TopicViewContextFactory contextFactory) {

        synchronized (this) {
            theTopicViews.put(view.getName(), view);
            if (!thisIsConnected) {
                return;
            }
            // Only topics for which the factory produces a context get the view. A null context
            // leaves the topic untouched.
            theTopics.forEachSelectedBy(
                view.getSourceSelector(),
                topic -> {
                    final TopicViewContext context = contextFactory.getContext(topic, view);
                    if (context != null) {
                        topic.replaceTopicView(context, theTopicViewStore);
                    }
                });
        }

        theSubscriptionQueue.subscribe(view);
    }

    @Override
    public synchronized boolean removeRemoteTopicView(
        String viewName,
        ReferenceSourceMappings sourceMappings,
        Consumer<ReferenceTopic> toRemove) {

        // Null means there is nothing to unsubscribe: either the view was not installed, or there
        // is no connection.
        final List<String> remoteTopicRemovals;

        synchronized (this) {
            final TopicViewModel view = theTopicViews.remove(viewName);
            if (view != null && thisIsConnected) {
                remoteTopicRemovals = new ArrayList<>();

                // Every known topic is checked, not only those the view's selector matches.
                // onTopicViewRemoved reports which topics actually carried the view.
                theTopics.forEach(topic -> {
                    if (topic.onTopicViewRemoved(viewName)) {
                        if (!topic.hasTopicViews()) {
                            remoteTopicRemovals.add(topic.getPath());
                        }
                    }
                });

                // Reference topics derived from the view are evaluated once for the whole view,
                // after the per-topic pass.
                sourceMappings.evaluateTopicViewRemoval(viewName, toRemove);

                remoteTopicRemovals.forEach(this::removeTopic);

            }
            else {
                remoteTopicRemovals = null;
            }
        }

        if (remoteTopicRemovals != null && !remoteTopicRemovals.isEmpty()) {
            theSubscriptionQueue.unsubscribe(remoteTopicRemovals);
        }

        // True tells the caller that no views remain for this server.
        return theTopicViews.isEmpty();
    }

    @Override
    public synchronized void reevaluateTopicViewForAdds(TopicViewModel view) {
        if (!thisIsConnected) {
            return;
        }

        final String viewName = view.getName();

        // Check view is still installed and is the same as the current one for
        // the name
        final TopicViewModel topicView = theTopicViews.get(viewName);
        // The identity check ignores a view that has since been replaced or removed under the same
        // name.
        if (topicView != view) {
            return;
        }

        theTopics.forEachSelectedBy(
            topicView.getSourceSelector(),
            topic -> topic.reevaluateTopicViewForAdds(viewName));
    }

    @Override
    public synchronized void dispose() {
        // Unregisters metrics and both registry registrations. A registration that is already null
        // is skipped, so repeated calls do no harm.
        theMetrics.unregister();

        if (theListenerRegistration != null) {
            theListenerRegistration.unregister();
            theListenerRegistration = null;
        }

        if (theQueryHandlerRegistration != null) {
            theQueryHandlerRegistration.unregister();
            theQueryHandlerRegistration = null;
        }
    }

    /**
     * Runs on the serial dispatcher, in response to a connect event.
     */
    private synchronized void remoteServerConnected(Session session) {
        thisIsConnected = true;
        theTopicsFeature = session.feature(InternalTopics.class);

        try {
            // The stream is added before the queue is created. If the session has already closed,
            // the state reverts to disconnected and the null queue stays in place.
            theTopicsFeature.addTopicStream(theFullSelector, new RemoteServerTopicStream());
        }
        catch (SessionClosedException ex) {
            LOG.debug(
                "{} session {} closed when adding topic stream",
                theServerName,
                session,
                ex);
            theTopicsFeature = null;
            thisIsConnected = false;
            return;
        }

        // A new queue per connection. The disconnected state replaced its predecessor with the
        // null queue.
        theSubscriptionQueue = new RemoteServerSubscriptionQueueImpl(this, theExecutor);

        if (!theTopicViews.isEmpty()) {
            // Subscribe in the order given by the view store
            final List<TopicViewModel> views = theTopicViewStore.sortViews(theTopicViews.values());
            views.forEach(view -> theSubscriptionQueue.subscribe(view));
        }
    }

    @Override
    public synchronized void subscribeView(TopicViewModel view) {
        // Called from the subscription queue's task. It does nothing once the feature is gone or
        // the connection flag is cleared.
        final InternalTopics topics = theTopicsFeature;

        if (topics != null && thisIsConnected) {
            theTopicsFeature.subscribe(view.getSourceSelector())
                .whenComplete(
                    (r, e) ->
                    {
                        // A successful subscription completes the readiness condition for this
                        // view's name.
                        if (e == null) {
                            theReadinessConditions
                                .remoteTopicViewReady(view.getName())
                                .complete();
                        }
                        else if (e.getCause() instanceof SessionClosedException) {
                            LOG.debug("Subscription error for {}", view, e);
                            setDisconnected();
                        }
                        else {
                            LOG.warn("Subscription error for {}", view, e);
                        }
                    });
        }
    }

    @Override
    public synchronized void unsubscribe(List<String> paths) {
        final InternalTopics topics = theTopicsFeature;

        if (topics != null && thisIsConnected) {
            // Each path becomes a selector for that exact path.
            final List<InternalTopicSelector> selectors = new ArrayList<>(paths.size());
            paths.forEach(path -> {
                selectors.add(theTopicSelectorParser.topicPathToSelector(path));
            });

            final InternalTopicSelector compositeSelector;
            // Several paths are merged into one selector set, so that a single unsubscribe call
            // covers them all. For example, three paths give one set of three selectors, while one
            // path uses its own selector directly. The callers in this class queue only non-empty
            // lists.
            if (selectors.size() > 1) {
                compositeSelector = theTopicSelectorParser.serverSelectorSet(selectors);
            }
            else {
                compositeSelector = selectors.get(0);
            }

            topics.unsubscribe(compositeSelector)
                .whenComplete(
                    (r, e) ->
                    {
                        if (e != null) {
                            if (e.getCause() instanceof SessionClosedException) {
                                LOG.debug("Unsubscription error for {}", compositeSelector, e);
                                setDisconnected();
                            }
                            else {
                                LOG.warn("Unsubscription error for {}", compositeSelector, e);
                            }
                        }
                    });
        }
    }

    private synchronized void setDisconnected() {
        // Only the flag changes. The feature, topics and queue are left as they are.
        thisIsConnected = false;
    }

    /**
     * Runs on the serial dispatcher, in response to a disconnect event.
     */
    private void remoteServerDisconnected() {
        final List<RemoteTopic> topicsToRemove;
        synchronized (this) {
            theTopicsFeature = null;

            // All topics are dropped from the map, and the removed ones are returned for the
            // notification below.
            topicsToRemove = theTopics.clear();

            thisIsConnected = false;

            // Pending subscription work is discarded. The null queue then absorbs requests until
            // the next connect.
            theSubscriptionQueue.clear();
            theSubscriptionQueue = RemoteServerNullSubscriptionQueue.NULL_QUEUE;
        }

        // The remote topic services are told about the removed topics after the lock is released.
        theRemoteTopicServices.removeRemoteTopics(topicsToRemove);
    }

    /**
     * Notify the remote server of the topic removal state.
     *
     * @param path The path of the topic.
     * @param satisfied Whether the topic removal condition is satisfied.
     *
     * @return A {@link CompletableFuture} that completes when the notification
     *         has completed.
     */
    @Override
    public synchronized CompletableFuture<Void> notifyTopicRemovalState(
        String path,
        boolean satisfied) {

        final InternalTopics topicsFeature = theTopicsFeature;
        if (topicsFeature != null) {
            // The session's topic routing is cast so that the removal state can be forwarded to
            // the remote server.
            final RemoteServerTopicRouting topicRouting =
                (RemoteServerTopicRouting) topicsFeature.getTopicRouting();

            return topicRouting.notifyTopicRemovalState(path, satisfied);
        }

        // Remote TM is disconnected, treat as completed immediately
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public RemoteTopic getRemoteTopic(String path) {
        return theTopics.findTopic(path);
    }

    @Override
    public RemoteTopic getRemoteTopic(int topicId) {
        return theTopics.findTopic(topicId);
    }

    /**
     * Called from the stream for each newly subscribed remote path.
     */
    private void addTopic(String path, TopicSpecification specification) {
        final TopicRemovalDetails removalDetails;
        final RemoteTopic topic;

        try {
            // The removal details are derived from the topic's properties. Their monitor goes into
            // the new topic, and each topic gets a fresh id from the generator.
            removalDetails = theRemoteTopicServices.getTopicRemovalDetails(
                path,
                specification.getProperties(),
                this);
            topic = theTopicFactory.newRemoteTopic(
                theTopicIdGenerator.nextTopicId(),
                path,
                specification,
                removalDetails.createMonitor(),
                this);
            theTopics.putTopic(topic);
        }
        catch (final TopicAddException e) {
            LOG.error(
                "Unable to create remote topic",
                e);
            return;
        }

        // The services are notified only after the topic is in theTopics, so lookups by path or id
        // already find it.
        theRemoteTopicServices.newRemoteTopic(topic, removalDetails);
    }

    private void applyUpdate(String path, IBytes value) {
        // A value for an unknown path is ignored.
        final RemoteTopic topic = theTopics.findTopic(path);
        if (topic != null) {
            topic.applyUpdate(value);
        }
    }

    private void applyDelta(String path, IBytes delta) {
        // A delta for an unknown path is ignored.
        final RemoteTopic topic = theTopics.findTopic(path);
        if (topic != null) {
            topic.applyDelta(delta);
        }
    }

    private void removeTopicAndEvaluateViews(String path) {
        // Used for removals reported by the stream. The services are notified only if the topic
        // was known.
        final RemoteTopic topic = removeTopic(path);
        if (topic != null) {
            theRemoteTopicServices.removeRemoteTopic(topic);
        }
    }

    private RemoteTopic removeTopic(String path) {
        // Also used under the lock by the view methods. Those methods queue the remote unsubscribe
        // themselves instead of notifying the services.
        final RemoteTopic topic = theTopics.removeTopic(path);
        if (topic != null) {
            topic.onRemoved();
        }
        return topic;
    }

    private synchronized CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(
        String path) {

        // A path this server does not hold is reported as satisfied with no subscriptions.
        final RemoteTopic topic = theTopics.findTopic(path);
        if (topic != null) {
            return theTopicRemovalContext.queryTopicRemovalState(topic.getTopicId());
        }

        return CompletableFuture.completedFuture(
            TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
    }

    /**
     * Implementation of {@link InternalTopics.TopicStream} for tracking a remote server's topics.
     */
    private final class RemoteServerTopicStream implements InternalTopics.TopicStream {

        @Override
        public void onSubscription(String topicPath, TopicSpecification specification) {
            RemoteServerTopicManagerImpl.this.addTopic(topicPath, specification);
        }

        @Override
        public void onUnsubscription(
            String topicPath,
            TopicSpecification specification,
            Topics.UnsubscribeReason reason) {

            // Paths this manager unsubscribes were already removed with removeTopic before being
            // queued. Only unsubscriptions for other reasons remove a topic here.
            if (reason != Topics.UnsubscribeReason.REQUESTED) {
                RemoteServerTopicManagerImpl.this.removeTopicAndEvaluateViews(topicPath);
            }
        }

        @Override
        public void onValue(String topicPath, TopicSpecification specification, IBytes value) {
            RemoteServerTopicManagerImpl.this.applyUpdate(topicPath, value);
        }

        @Override
        public void onDelta(String topicPath, TopicSpecification specification, IBytes delta) {
            RemoteServerTopicManagerImpl.this.applyDelta(topicPath, delta);
        }

        @Override
        public void onClose() {
            // Do nothing
        }

        @Override
        public void onError(ErrorReason errorReason) {
            // SESSION_CLOSED is not logged. The disconnect event clears the state in that case.
            if (errorReason != ErrorReason.SESSION_CLOSED) {
                LOG.error(
                    "REMOTE_SERVER_SUBSCRIPTION_FAILURE",
                    theServerName,
                    errorReason);
            }
        }

    }

}
