/*
 * Mirrors the topics of one named remote server into local RemoteTopic objects and keeps the topic
 * views that take their source from that server. Connection and disconnection events from the
 * registry are handed to a dispatcher. On connection the manager adds a stream for every topic,
 * and the stream's subscription, value, delta and unsubscription callbacks create, update and drop
 * local topics. View add, replace, insert and remove calls change each topic's view state under
 * the instance monitor, then queue subscribe or unsubscribe work on the current subscription
 * queue. register must run before any connection events arrive, and dispose ends the manager's
 * use.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.topic.RemoteTopicOrigin;
import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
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
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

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
 * One instance plays four roles for a single remote server: topic manager, subscription handler,
 * remote server context and topic origin. All mutable fields are guarded by the instance monitor.
 */
@ThreadSafe
final class RemoteServerTopicManagerImpl
    implements
        RemoteServerTopicManager,
        RemoteServerSubscriptionHandler,
        RemoteServerContext,
        RemoteTopicOrigin {

    /**
     * Several warn and error calls pass an upper-case key as the message, with the server name and
     * details as arguments.
     */
    private static final Logger LOG = I18nLogger.getLogger(RemoteServerTopicManagerImpl.class);

    /**
     * Identifies this server to the registry; every view added here must report the same server
     * name, as the assert in addRemoteTopicView checks.
     */
    private final String theServerName;
    private final TopicFactory theTopicFactory;
    private final RemoteTopicServices theRemoteTopicServices;
    private final ServerTopicSelectorParser theTopicSelectorParser;
    private final TopicContext theTopicContext;
    private final TopicRemovalContext theTopicRemovalContext;
    private final ReadinessConditions theReadinessConditions;
    /**
     * Local store of mirrored topics, looked up by path or by topic id; it is emptied on
     * disconnection and on dispose.
     */
    private final RemoteTopics theTopics;
    /**
     * Parsed once in the constructor and used each time a connection adds the topic stream.
     */
    private final TopicSelector theFullSelector;
    /**
     * Connection and disconnection handling is queued here rather than run inside the registry's
     * listener callback.
     */
    private final SerialDispatcher theSerialDispatcher;
    private final TopicIdGenerator theTopicIdGenerator;
    private final TopicViewStore theTopicViewStore;
    private final ScheduledExecutorService theExecutor;
    private final RemoteServerRegisterableMetrics theMetrics;

    /**
     * Views keyed by name; they survive disconnection so a reconnection can subscribe to all of
     * them again. Identity comparisons against this map tell whether a given view object is still
     * the current one.
     */
    @GuardedBy("this")
    private final Map<String, TopicViewModel> theTopicViews = new HashMap<>();
    /**
     * Set just before the topic stream is added and cleared if that fails, on disconnection, or
     * when a subscribe or unsubscribe fails because the session closed.
     */
    @GuardedBy("this")
    private boolean thisIsConnected = false;
    /**
     * Feature of the connected session; it is null before the first connection, after a failed
     * stream add and after disconnection.
     */
    @GuardedBy("this")
    private InternalTopics theTopicsFeature;
    @GuardedBy("this")
    private RemoteServerRegistry.RemoteServerListenerRegistration theListenerRegistration;
    @GuardedBy("this")
    private RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration theQueryHandlerRegistration;
    /**
     * A new queue is made on each successful connection, and the field goes back to NULL_QUEUE on
     * disconnection. It is volatile because the view methods call it after leaving their
     * synchronized blocks.
     */
    @GuardedBy("this")
    private volatile RemoteServerSubscriptionQueue theSubscriptionQueue = RemoteServerNullSubscriptionQueue.NULL_QUEUE;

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
        this.theServerName = serverName;
        this.theTopicFactory = topicFactory;
        this.theRemoteTopicServices = remoteTopicServices;
        this.theTopicSelectorParser = topicSelectorParser;
        this.theTopicContext = topicContext;
        this.theTopicRemovalContext = topicRemovalContext;
        this.theReadinessConditions = readinessConditions;
        this.theTopics = topics;
        this.theTopicIdGenerator = topicIdGenerator;
        this.theTopicViewStore = topicViewStore;

        this.theFullSelector = topicSelectorParser.parse("*.*");
        this.theExecutor = serverThreadPools.getBackgroundThreadPool();
        // Shares the background pool with the subscription queues created on each connection.
        this.theSerialDispatcher = new SerialDispatcher(theExecutor, 5);
        this.theMetrics = metrics;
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

    /**
     * Registers metrics and then the listener and removal-state query handler. The registrations
     * are stored under the monitor so dispose can unregister them.
     */
    @Override
    public void register(RemoteServerRegistry registry) {
        theMetrics.register();

        RemoteServerRegistry.RemoteServerListenerRegistration listenerRegistration =
            registry.registerListener(theServerName, new RemoteServerListener() {

                @Override
                public void onRemoteServerConnected(String serverName, Session session) {
                    // The session is captured in the task so the connection logic runs later on
                    // the dispatcher, not on the notifying thread.
                    theSerialDispatcher.put(() -> remoteServerConnected(session));
                }

                @Override
                public void onRemoteServerDisconnected(String serverName) {
                    theSerialDispatcher.put(() -> remoteServerDisconnected());
                }
            });

        RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration queryHandlerRegistration =
            registry.registerTopicRemovalStateQueryHandler(theServerName, this::queryTopicRemovalState);

        synchronized (this) {
            theListenerRegistration = listenerRegistration;
            theQueryHandlerRegistration = queryHandlerRegistration;
        }
    }

    /**
     * Records the view. If connected, it takes a snapshot of matching topics under the monitor,
     * then asks the services to monitor each one without holding the lock. allMatch stops at the
     * first false, so later topics are not asked and the view is not subscribed.
     */
    @Override
    public void addRemoteTopicView(TopicViewModel newView) {
        assert newView.getServerName().get().equals(theServerName);

        final List<RemoteTopic> matchedTopics;
        synchronized (this) {
            theTopicViews.put(newView.getName(), newView);

            // The view stays recorded, so remoteServerConnected will subscribe it.
            if (!thisIsConnected) {
                // If already disconnected exit now. Any subsequent reconnection will
                // subscribe to the view.
                return;
            }

            // The snapshot lets the monitoring calls below run without this monitor held.
            matchedTopics = new ArrayList<>();
            theTopics.forEachSelectedBy(
                newView.getSourceSelector(),
                matchedTopics::add);
        }

        // For each of the matched remote topics enable monitoring for the new view. The view is
        // only subscribed to if monitoring could be enabled for all of them.
        if (matchedTopics.stream()
            .allMatch(
                topic -> theRemoteTopicServices.monitorRemoteTopicForView(
                    topic,
                    newView,
                    () -> {
                        // Reports false once the view has been replaced or removed under the same
                        // name, because the map then holds a different object or none.
                        synchronized (RemoteServerTopicManagerImpl.this) {
                            return theTopicViews.get(newView.getName()) == newView;
                        }
                    }))) {
            theSubscriptionQueue.subscribe(newView);
        }
    }

    /**
     * Swaps in a new view definition. Example: the old selector matches A and B and the new one
     * matches B and C, so removals ends up as {A} and updates as {B, C}. A loses the view, while B
     * and C get a new context or lose the view if none exists. Topics left with no views are
     * removed locally and their paths are unsubscribed after the lock is released.
     */
    @Override
    public void replaceRemoteTopicView(
        TopicViewModel newView,
        ReferenceSourceMappings sourceMappings,
        Consumer<ReferenceTopic> toRemove,
        TopicViewContextFactory contextFactory) {

        final String viewName = newView.getName();
        final List<String> remoteTopicRemovals = new ArrayList<>();

        synchronized (this) {
            // put returns the previous entry; the assert requires that a view of this name already
            // exists.
            TopicViewModel oldView = theTopicViews.put(viewName, newView);
            assert oldView != null;

            if (!thisIsConnected) {
                // If already disconnected exit here. Any subsequent reconnection will
                // subscribe to the view.
                return;
            }

            // First collects every topic the old selector matched; matches of the new selector are
            // then taken out, leaving only topics the new view no longer covers.
            final Map<String, RemoteTopic> removals = new HashMap<>();
            theTopics.forEachSelectedBy(
                oldView.getSourceSelector(),
                topic -> removals.put(topic.getPath(), topic));

            final Map<String, RemoteTopic> updates = new HashMap<>();
            theTopics.forEachSelectedBy(
                newView.getSourceSelector(),
                topic -> {
                    final String path = topic.getPath();
                    updates.put(path, topic);
                    removals.remove(path);
                });

            removals.values().forEach(
                topic -> {
                    // The reference mappings are evaluated, and the topic is considered for
                    // removal, only when onTopicViewRemoved returns true.
                    if (topic.onTopicViewRemoved(viewName)) {
                        sourceMappings.evaluateRemovalOfTopicViewFromTopic(
                            topic,
                            viewName,
                            toRemove);
                        // A topic with no remaining views is no longer needed, so its path is
                        // queued for local removal and remote unsubscription.
                        if (!topic.hasTopicViews()) {
                            remoteTopicRemovals.add(topic.getPath());
                        }
                    }
                });

            updates.values().forEach(
                topic -> {
                    TopicViewContext context = contextFactory.getContext(topic, newView);
                    // A null context means the new view produces nothing for this topic, so the
                    // topic gets the same handling as a dropped one.
                    if (context == null) {
                        // No context for the new view, so treat it as removed from the topic
                        if (topic.onTopicViewRemoved(viewName)) {
                            sourceMappings.evaluateRemovalOfTopicViewFromTopic(
                                topic,
                                viewName,
                                toRemove);
                            if (!topic.hasTopicViews()) {
                                remoteTopicRemovals.add(topic.getPath());
                            }
                        }
                    }
                    else {
                        // replace the old view
                        topic.replaceTopicView(context, theTopicViewStore);
                        // Mappings are evaluated after a replacement as well as after a removal.
                        sourceMappings.evaluateRemovalOfTopicViewFromTopic(
                            topic,
                            viewName,
                            toRemove);
                    }
                });

            // Local topics are removed while the lock is still held; the matching remote
            // unsubscription is queued only after release.
            remoteTopicRemovals.forEach(this::removeTopic);
        }

        if (!remoteTopicRemovals.isEmpty()) {
            theSubscriptionQueue.unsubscribe(remoteTopicRemovals);
        }

        // The new view is queued for subscription even if no topic matched or some were dropped.
        theSubscriptionQueue.subscribe(newView);
    }

    /**
     * Like replaceRemoteTopicView, but it neither requires an earlier view nor removes anything.
     * Topics whose context is null are left as they were, and the view is then queued for
     * subscription.
     */
    @Override
    public void insertRemoteTopicView(TopicViewModel view, TopicViewContextFactory contextFactory) {
        synchronized (this) {
            theTopicViews.put(view.getName(), view);
            if (!thisIsConnected) {
                // If already disconnected exit now. Any subsequent reconnection will
                // subscribe to the view.
                return;
            }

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

    /**
     * Removes the view. Only when a view was found and the server is connected does it strip the
     * view from every topic, remove topics left without views, and evaluate reference mappings.
     * The result is whether any views remain; removing the last one returns true, and the caller
     * sees true even when disconnected.
     */
    @Override
    public synchronized boolean removeRemoteTopicView(
        String viewName,
        ReferenceSourceMappings sourceMappings,
        Consumer<ReferenceTopic> toRemove) {

        final List<String> remoteTopicRemovals;
        synchronized (this) {
            TopicViewModel view = theTopicViews.remove(viewName);
            if (view != null && thisIsConnected) {
                remoteTopicRemovals = new ArrayList<>();
                // Scans all topics rather than the view's selector, so every topic that carries
                // the view is updated.
                theTopics.forEach(
                    topic -> {
                        if (topic.onTopicViewRemoved(viewName)) {
                            if (!topic.hasTopicViews()) {
                                remoteTopicRemovals.add(topic.getPath());
                            }
                        }
                    });

                sourceMappings.evaluateTopicViewRemoval(
                    viewName,
                    toRemove);

                remoteTopicRemovals.forEach(this::removeTopic);
            }
            else {
                // null means no topic work was done, which differs from an empty list of removals.
                remoteTopicRemovals = null;
            }
        }

        if (remoteTopicRemovals != null && !remoteTopicRemovals.isEmpty()) {
            theSubscriptionQueue.unsubscribe(remoteTopicRemovals);
        }

        return theTopicViews.isEmpty();
    }

    /**
     * Re-runs add checks on each topic the view selects. It does nothing while disconnected or
     * when this view object has been replaced or removed.
     */
    @Override
    public synchronized void reevaluateTopicViewForAdds(TopicViewModel view) {
        // If disconnected then leave this to happen as part of a re-connection.
        if (!thisIsConnected) {
            return;
        }

        final String viewName = view.getName();
        TopicViewModel topicView = theTopicViews.get(viewName);
        // If the view is no longer active then leave this to happen as part of removal processing
        if (topicView != view) {
            return;
        }

        theTopics.forEachSelectedBy(
            topicView.getSourceSelector(),
            topic -> topic.reevaluateTopicViewForAdds(viewName));
    }

    /**
     * Terminal cleanup. Unlike remoteServerDisconnected, the cleared topics are not passed to
     * RemoteTopicServices. Registrations are set to null so a second call does not unregister them
     * again.
     */
    @Override
    public synchronized void dispose() {
        // This is terminal so it's not necessary to remove any views
        theTopics.clear();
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
     * Runs on the dispatcher. If adding the stream fails because the session closed, the flag and
     * feature are reset and no queue is made. Otherwise a fresh queue takes this manager as its
     * handler, and existing views are queued in the order sortViews returns.
     */
    private synchronized void remoteServerConnected(Session session) {
        // subscribe to everything.
        thisIsConnected = true;
        theTopicsFeature = session.feature(InternalTopics.class);
        try {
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

        // The queue is created only after the stream exists, so work queued before this point went
        // to the queue in place earlier.
        theSubscriptionQueue = new RemoteServerSubscriptionQueueImpl(this, theExecutor);

        if (!theTopicViews.isEmpty()) {
            List<TopicViewModel> views = theTopicViewStore.sortViews(theTopicViews.values());
            views.forEach(view -> theSubscriptionQueue.subscribe(view));
        }
    }

    /**
     * Requests a subscription to the view's source selector. On success the view's readiness
     * condition is completed. If the cause is a closed session the manager is marked disconnected;
     * other failures are only logged.
     */
    @Override
    public synchronized void subscribeView(TopicViewModel view) {
        InternalTopics topics = theTopicsFeature;
        if (topics != null && thisIsConnected) {
            theTopicsFeature.subscribe(
                view.getSourceSelector()).whenComplete((r, e) -> {
                    if (e == null) {
                        theReadinessConditions.remoteTopicViewReady(view.getName()).complete();
                    }
                    else if (e.getCause() instanceof SessionClosedException) {
                        LOG.debug("Subscription error for {}", view, e);
                        setDisconnected();
                    }
                    else {
                        LOG.warn(
                            "REMOTE_SERVER_SUBSCRIPTION_FAILURE",
                            theServerName,
                            view,
                            e);
                    }
                });
        }
    }

    /**
     * Sends one unsubscription for a batch of paths. For example, three paths become three
     * selectors combined into one selector set, while a single path's selector is used directly.
     * The paths must not be empty, because get(0) would throw; the callers in this class check for
     * that first.
     */
    @Override
    public synchronized void unsubscribe(List<String> paths) {
        InternalTopics topics = theTopicsFeature;
        if (topics != null && thisIsConnected) {
            // Combine the selectors for the topic paths into a single server topic selector.

            List<InternalTopicSelector> selectors = new ArrayList<>(paths.size());
            paths.forEach(path -> selectors.add(theTopicSelectorParser.topicPathToSelector(path)));

            final InternalTopicSelector compositeSelector;
            if (selectors.size() > 1) {
                compositeSelector = theTopicSelectorParser.serverSelectorSet(selectors);
            }
            else {
                compositeSelector = selectors.get(0);
            }

            topics.unsubscribe(compositeSelector)
                .whenComplete((r, e) -> {
                    if (e != null) {
                        if (e.getCause() instanceof SessionClosedException) {
                            LOG.debug("Unsubscription error for {}", compositeSelector, e);
                            setDisconnected();
                        }
                        else {
                            LOG.warn(
                                "REMOTE_SERVER_UNSUBSCRIPTION_FAILURE",
                                theServerName,
                                compositeSelector,
                                e);
                        }
                    }
                });
        }
    }

    /**
     * Only clears the flag. The feature, topics and queue stay as they are until
     * remoteServerDisconnected runs.
     */
    private synchronized void setDisconnected() {
        thisIsConnected = false;
    }

    /**
     * Under the lock it drops the feature and topics, clears the current queue and installs
     * NULL_QUEUE. The removed topics are passed to the services after the lock is released.
     */
    private void remoteServerDisconnected() {
        List<RemoteTopic> topicsToRemove;
        synchronized (this) {
            theTopicsFeature = null;
            // clear returns the topics it removed, so they can be reported after the lock is
            // released.
            topicsToRemove = theTopics.clear();
            thisIsConnected = false;
            theSubscriptionQueue.clear();
            theSubscriptionQueue = RemoteServerNullSubscriptionQueue.NULL_QUEUE;
        }
        theRemoteTopicServices.removeRemoteTopics(topicsToRemove);
    }

    /**
     * Forwards the removal state through the session's topic routing, which is cast to the remote
     * server type. With no session feature it returns an already completed future.
     */
    @Override
    public synchronized CompletableFuture<Void> notifyTopicRemovalState(
        String path,
        boolean satisfied) {

        InternalTopics topicsFeature = theTopicsFeature;
        if (topicsFeature != null) {
            RemoteServerTopicRouting topicRouting =
                (RemoteServerTopicRouting) topicsFeature.getTopicRouting();
            return topicRouting.notifyTopicRemovalState(path, satisfied);
        }

        return ConcurrencyUtilities.nullCompletedFuture();
    }

    /**
     * Both lookups go straight to theTopics without taking this monitor.
     */
    @Override
    public RemoteTopic getRemoteTopic(String path) {
        return theTopics.findTopic(path);
    }

    @Override
    public RemoteTopic getRemoteTopic(int topicId) {
        return theTopics.findTopic(topicId);
    }

    /**
     * Calls onRemoved only when a topic was stored under the path, and returns null otherwise. Its
     * callers in the view methods hold the monitor.
     */
    private RemoteTopic removeTopic(String path) {
        RemoteTopic topic = theTopics.removeTopic(path);
        if (topic != null) {
            topic.onRemoved();
        }
        return topic;
    }

    /**
     * Handler registered in register. For a path with no local topic it answers
     * SATISFIED_NO_SUBSCRIPTIONS; otherwise it queries by the local topic id.
     */
    private synchronized CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(String path) {
        RemoteTopic topic = theTopics.findTopic(path);
        if (topic != null) {
            return theTopicRemovalContext.queryTopicRemovalState(topic.getTopicId());
        }
        else {
            return CompletableFuture.completedFuture(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
        }
    }

    /**
     * Called for topic notifications for topics from the remote server
     */
    private final class RemoteServerTopicStream implements InternalTopics.TopicStream {

        /**
         * Builds removal details, creates a topic with a fresh local id and a monitor taken from
         * those details, and stores it. The services hear of the new topic only after it is
         * stored; a specification failure logs the error and stores nothing.
         */
        @Override
        public void onSubscription(String topicPath, TopicSpecification specification) {
            final TopicRemovalDetails removalDetails;
            final RemoteTopic topic;
            try {
                removalDetails =
                    theRemoteTopicServices.getTopicRemovalDetails(
                        topicPath,
                        specification.getProperties(),
                        RemoteServerTopicManagerImpl.this);
                topic =
                    theTopicFactory.newRemoteTopic(
                        theTopicIdGenerator.nextTopicId(),
                        topicPath,
                        specification,
                        removalDetails.createMonitor(),
                        RemoteServerTopicManagerImpl.this);
                theTopics.putTopic(topic);
            }
            catch (TopicAddSpecificationException ex) {
                LOG.error(
                    "UNEXPECTED_ERROR",
                    "Unable to create remote topic",
                    ex);
                return;
            }
            theRemoteTopicServices.newRemoteTopic(topic, removalDetails);
        }

        @Override
        public void onUnsubscription(
            String topicPath,
            TopicSpecification specification,
            Topics.UnsubscribeReason reason) {
            // The paths this manager unsubscribes are removed locally before the request is
            // queued, so only unrequested unsubscriptions need the local removal and the service
            // notice.
            if (reason != Topics.UnsubscribeReason.REQUESTED) {
                // Unsubscriptions that were not requested remove the local remote topic.
                RemoteTopic topic = removeTopic(topicPath);
                if (topic != null) {
                    theRemoteTopicServices.removeRemoteTopic(topic);
                }
            }
        }

        @Override
        public void onValue(String topicPath, TopicSpecification specification, IBytes value) {
            // Values for paths with no local topic are dropped.
            RemoteTopic topic = theTopics.findTopic(topicPath);
            if (topic != null) {
                topic.applyUpdate(value);
            }
        }

        @Override
        public void onDelta(String topicPath, TopicSpecification specification, IBytes delta) {
            // Deltas for paths with no local topic are dropped in the same way.
            RemoteTopic topic = theTopics.findTopic(topicPath);
            if (topic != null) {
                topic.applyDelta(delta);
            }
        }

        /**
         * No action is taken when the stream closes.
         */
        @Override
        public void onClose() {
        }

        @Override
        public void onError(ErrorReason errorReason) {
            // Errors caused by the session closing are not logged; every other reason is logged
            // against the server name.
            if (errorReason != ErrorReason.SESSION_CLOSED) {
                LOG.error("REMOTE_SERVER_SUBSCRIPTION_FAILURE", theServerName, errorReason);
            }
        }
    }
}
