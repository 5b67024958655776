/*
 * Holds the server-side state of one multiplexer: the topics it knows, the sessions subscribed to
 * each topic directly or through session paths, and the replication streams, partition ownership
 * and write-delay timer that go with them. Topic additions are matched against a selection index
 * to find candidate sessions, and subscription filters decide whether each subscription completes.
 * Publications go to direct subscribers, to session-path subscribers and, for origin topics, to
 * the replication streams. Session unregistrations are batched in a bit set and applied later by
 * flushUnregistrations, so queries mask out pending identities until then. One scratch bit set is
 * shared by several methods, so any result returned in it must be used before the next call that
 * clears it.
 */
package com.dortaria.diffusion.multiplexer.server;

import static com.dortaria.diffusion.client.features.Topics.UnsubscribeReason.AUTHORIZATION;
import static com.dortaria.diffusion.client.features.Topics.UnsubscribeReason.BRANCH_MAPPINGS;
import static com.dortaria.diffusion.command.services.definition.ServerServices.QUERY_TOPIC_REMOVAL_STATE;
import static com.dortaria.diffusion.topics.selections.SelectionCache.NO_CACHE;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.carrotsearch.hppc.procedures.IntObjectProcedure;
import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.control.topics.TopicNotifications.TopicNotificationListener;
import com.dortaria.diffusion.client.features.control.topics.TopicNotifications.TopicNotificationListener.NotificationType;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.collections.ExpandableArray;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.collections.InternSet;
import com.dortaria.diffusion.collections.UnsafeBitSetAccess;
import com.dortaria.diffusion.collections.WeakInternSet;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationEvent;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateRequest;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectContainer;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator.OneWayServiceReferenceFactory;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.content.encoding.ZlibCompression;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.multiplexer.MultiplexerClientState;
import com.dortaria.diffusion.multiplexer.diagnostics.SessionFields;
import com.dortaria.diffusion.multiplexer.diagnostics.SubscriptionFields;
import com.dortaria.diffusion.multiplexer.diagnostics.TopicFields;
import com.dortaria.diffusion.multiplexer.diagnostics.TopicSelectionsFields;
import com.dortaria.diffusion.multiplexer.impl.ClientTimerWheel;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerStateImpl;
import com.dortaria.diffusion.multiplexer.server.subscription.MultiplexerReferenceTopic;
import com.dortaria.diffusion.multiplexer.server.subscription.MultiplexerSourceTopic;
import com.dortaria.diffusion.multiplexer.server.subscription.MultiplexerTopic;
import com.dortaria.diffusion.multiplexer.server.subscription.MultiplexerTopicMap;
import com.dortaria.diffusion.multiplexer.server.subscription.SessionPath;
import com.dortaria.diffusion.multiplexer.server.subscription.SessionPathSubscriptions;
import com.dortaria.diffusion.multiplexer.server.subscription.SubscriptionFilter;
import com.dortaria.diffusion.multiplexer.server.subscription.SubscriptionFilters;
import com.dortaria.diffusion.multiplexer.server.subscription.Subscriptions;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessage;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages.Scope;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageFormat;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSource;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSourceImpl;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.replication.topic.streams.TopicRemoved;
import com.dortaria.diffusion.reports.RecordReport;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery.BranchMappingsForSessionPath;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.IdentifiedTopicNode;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicNode;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.TopicTreeNode;
import com.dortaria.diffusion.topics.collections.HierarchyIndexView.HasEntry;
import com.dortaria.diffusion.topics.collections.PathFilter;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification.ConflationPolicy;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification.TopicPriority;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.topics.selections.SelectionCache;
import com.dortaria.diffusion.topics.selections.SelectionIndex;
import com.dortaria.diffusion.topics.selections.TopicPathSelectionCache;
import com.dortaria.diffusion.topics.selections.TopicSelections;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link ServerMultiplexerState}.
 */
@NotThreadSafe
@MultiplexerOnly
final class ServerMultiplexerStateImpl extends MultiplexerStateImpl implements ServerMultiplexerState {

    /**
     * Shared empty result from remoteServerSubscriptions; both callers test isEmpty before doing
     * anything that could change its bits, so it stays empty.
     */
    private static final BitSet EMPTY_BITSET = new BitSet();

    /**
     * Read once at class load; when the system property is true, the one-argument path builds the
     * state with SelectionCache.NO_CACHE instead of a TopicPathSelectionCache.
     */
    private static final boolean TOPIC_SELECTION_CACHING_DISABLED =
        Boolean.getBoolean("diffusion.disable_selection_caching");

    private static final Logger LOG = I18nLogger.getLogger(ServerMultiplexerStateImpl.class);

    /**
     * Flush the batch of unregistrations on registration when it has more than this many items in it.
     */
    private static final int FLUSH_UNREGISTRATIONS_THRESHOLD =
        Integer.getInteger("diffusion.flush_unregistrations_threshold", 1_024);

    /**
     * Both write settings default to 0; a maximum delay of 0 or less turns write coalescing off,
     * as the constructor and queueForProcessing show.
     */
    private static final int WRITE_THRESHOLD_BYTES = Integer.getInteger("diffusion.write.threshold", 0);
    private static final int WRITE_MAXIMUM_DELAY_MS = Integer.getInteger("diffusion.write.maximum_delay", 0);

    /**
     * Permission set passed to every path access check in canReadTopic.
     */
    private static final ImmutableEnumSet<PathPermission> READ_TOPIC_PERMISSIONS =
        ImmutableEnumSet.of(PathPermission.READ_TOPIC);

    /**
     * Per-session, per-conversation selections for topic add and remove notifications, walked by
     * dispatchTopicNotificationEvent.
     */
    private final TopicNotificationSelections notificationSelections = new MultiplexerTopicNotificationSelections();

    /**
     * Multiplexer topics keyed by topic id; each entry also carries the direct subscriber bits,
     * used as a BitSet in send and remoteServerSubscriptions.
     */
    private final MultiplexerTopicMap topics = new MultiplexerTopicMap();

    /**
     * Maps topic selectors to the identities of the sessions that registered them, kept in step by
     * addSelector and removeSelector; it is queried for candidate sessions when a path appears.
     */
    private final SelectionIndex selectionIndex = new SelectionIndex();
    /**
     * The plain count is changed only on the multiplexer thread; each change is copied into the
     * atomic with lazySet so getClientCount can be read from other threads without locking.
     */
    private int clientCountPlain = 0;
    private final AtomicInteger clientCount = new AtomicInteger(0);

    private final Authorisation authorisation;

    /**
     * A cache of topic selection results.
     * <p>
     * The cache is not thread-safe so must not be used concurrently.
     */
    private final SelectionCache topicPathSelectionCache;

    /**
     * Interner for immutable topic selections objects. This class maintains a weak reference, so they will be
     * reclaimed once they are no longer referenced elsewhere.
     * <p>
     * Access is not thread-safe so must not be used concurrently.
     */
    private final InternSet<TopicSelections> internedTopicSelections = new WeakInternSet<>();

    /**
     * Identities passed to unregister and not yet flushed; sessionsThatMightSelect,
     * remoteServerSubscriptions and reevaluateSubscriptions subtract these bits so pending
     * sessions are left alone.
     */
    private final BitSet unregistrationBatch = new BitSet();

    /**
     * Active session IDs which represent remote servers.
     * <p>
     * This set is maintained by {@link #register(MultiplexerClientState)} and
     * {@link #flushUnregistrations(int)}.
     */
    private final BitSet remoteServerClients = new BitSet();

    /**
     * Temporary bit set reused by methods of this class. See {@link #clearedTemporaryBitSet()}.
     */
    private final BitSet temporaryBitSet = new BitSet();

    /**
     * The four one-way service factories are obtained once in the constructor and handed out by
     * the matching getters.
     */
    private final OneWayServiceLocator.OneWayServiceReferenceFactory<TopicSpecificationInfo> notifySubscriptionReferenceFactory;

    private final OneWayServiceLocator.OneWayServiceReferenceFactory<UnsubscriptionNotification> notifyUnsubscriptionReferenceFactory;

    private final OneWayServiceLocator.OneWayServiceReferenceFactory<TopicNotificationEvent> topicNotificationEventReferenceFactory;

    private final OneWayServiceLocator.OneWayServiceReferenceFactory<TopicDescendantEvent> topicDescendantEventReferenceFactory;

    /**
     * Replication streams keyed by the identity of the client that owns them; flushUnregistrations
     * drops a stream when its client's identity is flushed.
     */
    private final IntObjectMap<MultiplexerReplicationStream> replicationStreams =
        HPPCFactory.createIntObjectMap();

    /**
     * Latest partition event per owned partition, indexed by partition number; an entry of null,
     * including for partition 0, means the partition is not owned.
     */
    private final ExpandableArray<PartitionEvent> ownedPartitions = new ExpandableArray<>();

    private final SubscriptionFilters subscriptionFilters;

    private final int writeThresholdBytes;
    private final int writeMaximumDelayMS;
    private final ClientTimerWheel writeCoalescingTimer;
    /**
     * Timer expiry callback that queues the client through the superclass, skipping the delay
     * check in this class's queueForProcessing so an expired client is not delayed again.
     */
    private final ClientTimerWheel.ExpiryCallback<MultiplexerClientState> reallyQueueForProcessing =
        (identity, client) -> super.queueForProcessing(client);

    /**
     * Serialised objects, held only while partition 0 is owned and replayed to each new
     * replication stream.
     */
    private final SerialisedObjectContainer serialisedObjects = new SerialisedObjectContainer();

    /**
     * Records topic-removal vetoes reported per session; cleared per topic on removal and per
     * session on flush.
     */
    private final RemoteTopicRemovalVetoCache topicRemovalVetoCache = new RemoteTopicRemovalVetoCache();

    private final ZLibMessageFormat zlibMessageFormat = new ZLibMessageFormat();

    /**
     * Session path entries keyed by the topic id of the session path node; an entry is removed
     * once it has no subscribers.
     */
    private final IntObjectMap<SessionPath> sessionPaths = HPPCFactory.createIntObjectMap();

    private final BranchMappingQuery branchMappings;

    private final TopicTree topicTree;

    private final MultiplexerDiagnostics diagnosticReporter;

    /**
     * Resolves the selection cache and write-coalescing settings from system properties and
     * delegates to the full constructor.
     */
    ServerMultiplexerStateImpl(
            String multiplexerName,
            MultiplexerRecorder recorder,
            Authorisation authorisation,
            OneWayServiceLocator serviceLocator,
            SubscriptionFilters subscriptionFilters,
            BranchMappingQuery branchMappings,
            TopicTree topicTree,
            MultiplexerDiagnostics diagnosticReporter) {

        this(
            multiplexerName,
            recorder,
            authorisation,
            serviceLocator,
            TOPIC_SELECTION_CACHING_DISABLED ? SelectionCache.NO_CACHE : new TopicPathSelectionCache(),
            subscriptionFilters,
            branchMappings,
            topicTree,
            diagnosticReporter,
            WRITE_THRESHOLD_BYTES,
            WRITE_MAXIMUM_DELAY_MS);
    }

    /**
     * Full constructor; the selection cache and write settings are explicit so they can be chosen
     * by the caller rather than by system properties.
     */
    ServerMultiplexerStateImpl(
            String multiplexerName,
            MultiplexerRecorder recorder,
            Authorisation authorisation,
            OneWayServiceLocator serviceLocator,
            SelectionCache selectionCache,
            SubscriptionFilters subscriptionFilters,
            BranchMappingQuery branchMappings,
            TopicTree topicTree,
            MultiplexerDiagnostics diagnosticReporter,
            int writeThresholdBytes,
            int writeMaximumDelayMS) {

        super(multiplexerName, recorder);

        this.authorisation = authorisation;
        this.topicPathSelectionCache = selectionCache;
        this.subscriptionFilters = subscriptionFilters;
        this.branchMappings = branchMappings;
        this.topicTree = topicTree;
        this.diagnosticReporter = diagnosticReporter;
        this.writeThresholdBytes = writeThresholdBytes;
        this.writeMaximumDelayMS = writeMaximumDelayMS;
        // With a positive maximum delay a timer wheel of that resolution is built; otherwise the
        // EMPTY wheel is used and no client is ever delayed.
        if (writeMaximumDelayMS > 0) {
            writeCoalescingTimer = new ClientTimerWheel(writeMaximumDelayMS, 0);
        }
        else {
            writeCoalescingTimer = ClientTimerWheel.EMPTY;
        }

        // The subscription and unsubscription services are given a SingletonMessageCache factory;
        // the two topic event services use the locator's default.
        notifySubscriptionReferenceFactory = serviceLocator.obtainOneWayService(
            CommonServices.NOTIFY_SUBSCRIPTION, SingletonMessageCache::new);
        notifyUnsubscriptionReferenceFactory = serviceLocator.obtainOneWayService(
            CommonServices.NOTIFY_UNSUBSCRIPTION, SingletonMessageCache::new);
        topicNotificationEventReferenceFactory = serviceLocator.obtainOneWayService(
            CommonServices.TOPIC_NOTIFICATION_EVENTS);
        topicDescendantEventReferenceFactory = serviceLocator.obtainOneWayService(
            CommonServices.TOPIC_DESCENDANT_EVENTS);

    }

    @Override
    public SubscriptionFilters getSubscriptionFilters() {
        return subscriptionFilters;
    }

    @Override
    public TopicTree getTopicTree() {
        return topicTree;
    }

    /**
     * Registers the topic with room for every identity up to the current peak, records whether
     * this server is its origin, then evaluates selections and notifies listeners.
     */
    @Override
    public void addTopic(Topic topic, TopicMetrics metrics, List<String> parentPaths, Replicate replicate) {
        MultiplexerTopic mt = topics.add(topic, metrics, peakClientCount());
        setOrigin(mt, replicate);
        addTopic(topic, parentPaths, mt);
    }

    private void setOrigin(
            MultiplexerTopic mt,
            Replicate replicate) {

        // ORIGIN marks the topic as originating here and sends it with its value to each existing
        // stream; RECOVERING and REPLICA mark it as not originating; any other value leaves the
        // origin flag as it was.
        switch (replicate) {

        case ORIGIN:
            mt.setOrigin(true);
            if (!replicationStreams.isEmpty()) {
                forEachReplicationStream(topicAddWithValueReplicator(mt));
            }
            break;

        case RECOVERING:
        case REPLICA:
            mt.setOrigin(false);
            break;

        default:
            // Don't change origin state
        }

    }

    /**
     * Topics that may be session paths are not matched against selections here; their
     * subscriptions go through branch mappings in evaluateSessionPathSelections and
     * addSessionPathSubscription instead.
     */
    private void addTopic(Topic topic, List<String> parentPaths, MultiplexerTopic mt) {
        if (!topic.isPotentialSessionPath()) {
            evaluateSelections(mt);
        }

        // Notification listeners are told about the addition whether or not any session
        // subscribed.
        dispatchTopicNotificationEvent(topic, parentPaths, TopicNotificationListener.NotificationType.ADDED);
    }

    @Override
    public void addReferenceTopic(Topic reference, Topic source, TopicMetrics metrics, List<String> parentPaths) {
        MultiplexerTopic mt = topics.addReference(reference, source, metrics, peakClientCount());
        addTopic(reference, parentPaths, mt);
    }

    /**
     * The load messages are set before addTopic so that sessions whose subscription completes
     * during selection evaluation receive them through getLoadMessages in completeSubscription.
     */
    @Override
    public void addDerivedTopic(
            Topic reference,
            TopicRemovalMonitor subscriberCounter,
            TopicMetrics metrics,
            List<String> parentPaths,
            Function<MessageMultiplexerTopic, TopicLoadMessages> loadMessagesFactory) {

        MultiplexerSourceTopic mt = topics.addDerived(reference, subscriberCounter, metrics, peakClientCount());
        mt.setLoadMessages(loadMessagesFactory.apply(mt));
        addTopic(reference, parentPaths, mt);
    }

    /**
     * Evaluate selections for a newly added topic.
     */
    private void evaluateSelections(MultiplexerTopic multiplexerTopic) {
        // The selected-subscription filter returns false when the subscription may go ahead; only
        // then is it completed.
        final SubscriptionFilter filter = getSubscriptionFilters().getSelectedSubscriptionFilter();
        // Reset at the start of each evaluation pass, as each user of topicPathSelectionCache in
        // this class does, before the cache is passed to the filter for this path.
        topicPathSelectionCache.reset();
        // The candidates are the scratch bit set; forEachSubscriberMutatingSubscribers clears the
        // bit of each subscriber it handles.
        final BitSet sessions = sessionsThatMightSelect(multiplexerTopic.getPath());
        forEachSubscriberMutatingSubscribers(sessions, subscriber -> {
            if (!filter.subscribe(this, subscriber, multiplexerTopic, topicPathSelectionCache)) {
                int identity = subscriber.getIdentity();
                assert identity >= 0;
                completeSubscription(identity, subscriber, multiplexerTopic);
            }
        });
        // A bit still set after the pass belongs to a session that was not handled as a
        // subscriber; it is logged with the selection index to help diagnose the state.
        if (!sessions.isEmpty()) {
            LOG.error(
                "Invalid state for session IDs {} when evaluating selections for path {}. Selection index: {}.",
                sessions,
                multiplexerTopic,
                selectionIndex);
        }
    }

    /**
     * Get the set of currently-active session IDs which might have a selection that selects the given path.
     * <p>
     * The returned set is a reference to an internal bit set which is mutated by any subsequent calls to methods of
     * this class, so should not be stored.
     */
    private BitSet sessionsThatMightSelect(String path) {
        // The index query fills the cleared scratch set with every session whose selectors might
        // match the path; pending unregistrations are then removed so a closing session never
        // gains a subscription.
        final BitSet result = selectionIndex.query(path, clearedTemporaryBitSet());
        result.andNot(unregistrationBatch);
        return result;
    }

    /**
     * Return {@link #temporaryBitSet} after clearing it.
     */
    private BitSet clearedTemporaryBitSet() {
        temporaryBitSet.clear();
        return temporaryBitSet;
    }

    /**
     * A topic unknown to this multiplexer is ignored. Otherwise its veto records are dropped,
     * replicas are told if this server is its origin, each subscriber is notified with reason
     * REMOVAL, and finally listeners get a REMOVED event.
     */
    @Override
    public void removeTopic(Topic topic, List<String> parentPaths) {
        final MultiplexerTopic removed = topics.remove(topic);
        if (removed == null) {
            return;
        }

        topicRemovalVetoCache.topicRemoved(topic.getTopicId());

        if (removed.isOrigin()) {
            if (!replicationStreams.isEmpty()) {
                final TopicRemoved notification = new TopicRemoved(topic.getTopicId());
                final TopicPriority priority = removed.getTopicSpecification().getTopicPriority();
                forEachReplicationStream(stream -> stream.onTopicRemoved(this, notification, priority));
            }
        }

        // onUnsubscribe notifies the subscriber and reports whether it is a local session, the
        // same test that guards subscription statistics elsewhere.
        removed.onRemovedTopic(this::onUnsubscribe);

        dispatchTopicNotificationEvent(topic, parentPaths, TopicNotificationListener.NotificationType.REMOVED);
    }

    /**
     * One evaluator is shared by all candidate sessions for this path, so the session path entry,
     * topic and branch mappings are looked up once, on the first session that actually selects the
     * path.
     */
    @Override
    public void evaluateSessionPathSelections(int topicId, String path) {
        topicPathSelectionCache.reset();
        final BitSet candidates = sessionsThatMightSelect(path);
        final SessionPathSubscriptionEvaluator evaluator = new SessionPathSubscriptionEvaluator();
        forEachSubscriberMutatingSubscribers(candidates, subscriber -> {
            if (subscriber.selects(path, topicPathSelectionCache)) {
                evaluator.initialise(topicId, path);
                evaluator.evaluate(subscriber);
            }
        });
        // close inserts a new session path entry only if it gained subscribers, or removes an
        // existing one that lost all of them.
        evaluator.close();
    }

    /**
     * Return one more than the highest multiplexer session ID.
     */
    private int peakClientCount() {
        // Used as the capacity for per-topic and per-session-path subscriber sets; for example
        // with a peak identity of 41 the sets are sized for 42 identities.
        return getPeakClientId() + 1;
    }

    /**
     * Unsubscribe from the given session path and notify the client of the unsubscription.
     * <p>
     * If the client is not currently subscribed to the session path, this method does nothing and returns false.
     *
     * @param sessionPath
     *            the session path. May be {@code null}.
     * @param subscriberId
     *            The subscriber ID
     * @param subscriber
     *            The subscriber
     * @param reason
     *            The reason for the unsubscription
     * @return true iff the client was subscribed and is unsubscribed, false if the client was not subscribed.
     */
    private boolean unsubscribeFromSessionPathAndNotify(
            SessionPath sessionPath,
            int subscriberId,
            SubscriberMultiplexerState subscriber,
            Topics.UnsubscribeReason reason) {

        if (sessionPath == null) {
            return false;
        }

        // clearSubscription returns the subscriptions object the session was removed from, or null
        // when the session had no subscription on this path.
        final SessionPathSubscriptions unsubscribed = sessionPath.clearSubscription(subscriberId);
        if (unsubscribed == null) {
            return false;
        }

        // Subscription statistics are kept only for local sessions; remote server sessions are
        // left out here and in every other increment and decrement in this class.
        if (!subscriber.isRemoteServerClient()) {
            unsubscribed.getTarget().decrementSubscriptionStatistics(subscriberId);
        }

        subscriber.onUnsubscribe(this, unsubscribed, reason);

        return true;
    }

    /**
     * Unsubscribes the subscriber from the session path if subscribed to it, otherwise from the topic if one is
     * given.
     *
     * @param sessionPath the session path. May be {@code null}.
     * @param maskedTopic possibly masked target topic associated with the session path (masked by the sessions
     *                       filter) or the topic to which the subscriber has directly subscribed.
     *                       May be {@code null}.
     * @param subscriberId       The subscriber ID
     * @param subscriber         The subscriber
     * @param reason             The reason for the unsubscription
     */
    private void unsubscribeFromSessionPathOrTopic(
        SessionPath sessionPath,
        MultiplexerTopic maskedTopic,
        int subscriberId,
        SubscriberMultiplexerState subscriber,
        Topics.UnsubscribeReason reason) {
        // The direct unsubscribe of the masked topic runs only when there was no session path
        // subscription to remove.
        if (!unsubscribeFromSessionPathAndNotify(sessionPath, subscriberId, subscriber, reason) &&
            maskedTopic != null) {
            unsubscribeAndNotify(subscriberId, subscriber, maskedTopic, reason);
        }
    }

    /**
     * Subscribe to the given target topic through the session path, if the topic type filter and the subscriber's
     * read permission for the session path allow it.
     *
     * @param sessionPath
     *            the session path object
     * @param target
     *            the target topic. May be {@code null}.
     * @param subscriberId
     *            The subscriber ID
     * @param subscriber
     *            The subscriber
     */
    private void subscribeSessionPathSubscriptionIndirectMapping(
            SessionPath sessionPath,
            MultiplexerTopic target,
            int subscriberId,
            SubscriberMultiplexerState subscriber) {

        // The topic type filter returns false when the subscription may proceed; the read check is
        // made against the session path itself, not the target topic's path.
        if (target != null &&
            !getSubscriptionFilters().getTopicTypeFilter().subscribe(this, subscriber, target, NO_CACHE) &&
            canReadTopic(subscriber.getInternalClient(), sessionPath.getPath())) {

            // The subscription is registered before statistics and the subscriber callback, so the
            // callback receives the subscriptions object that now includes this session.
            final SessionPathSubscriptions subscriptions =
                sessionPath.addSubscription(subscriberId, target, peakClientCount());
            if (!subscriber.isRemoteServerClient()) {
                target.incrementSubscriptionStatistics(subscriberId);
            }
            subscriber.onSubscribe(
                this,
                subscriptions,
                target.getTopicSpecification(),
                subscriptions.getLoadMessages());
        }
    }

    /**
     * Process a session path and update the subscriber's subscriptions accordingly.
     *
     * @param targetTopic the target topic associated with the session path.
     *                    May be {@code null}.
     * @param existingSessionPath the existing session path if one exists.
     *                    May be {@code null}.
     * @param ensureSessionPath a supplier for a session path used to subscribe and notify the subscriber.
     * @param maskedTopic possibly masked target topic associated with the session path (masked by the sessions
     *                       filter) or the topic to which the subscriber has directly subscribed
     * @param subscriberId       The subscriber ID
     * @param subscriber         The subscriber
     */
    private void processSessionPathSubscription(
        Topic targetTopic,
        SessionPath existingSessionPath,
        Supplier<SessionPath> ensureSessionPath,
        MultiplexerTopic maskedTopic,
        int subscriberId,
        SubscriberMultiplexerState subscriber) {
        processSessionPathSubscription(
            targetTopic,
            existingSessionPath,
            ensureSessionPath,
            maskedTopic,
            subscriberId,
            subscriber,
            ignored -> {}
        );
    }

    /**
     * Process a session path and update the subscriber's subscriptions accordingly.
     *
     * @param targetTopic the target topic associated with the session path.
     *                    May be {@code null}.
     * @param existingSessionPath the existing session path if one exists.
     *                    May be {@code null}.
     * @param ensureSessionPath a supplier for a session path used to subscribe and notify the subscriber.
     * @param maskedTopic possibly masked target topic associated with the session path (masked by the sessions
     *                       filter) or the topic to which the subscriber has directly subscribed
     * @param subscriberId the subscriber id
     * @param subscriber the subscriber
     * @param onHasSubscription callback invoked when there is already a subscription to the target topic
     */
    private void processSessionPathSubscription(
        Topic targetTopic,
        SessionPath existingSessionPath,
        Supplier<SessionPath> ensureSessionPath,
        MultiplexerTopic maskedTopic,
        int subscriberId,
        SubscriberMultiplexerState subscriber,
        Consumer<MultiplexerTopic> onHasSubscription) {
        // Four cases follow: no live target, a target equal to the node's own topic, an unchanged
        // session path subscription, and a new or different target.
        final MultiplexerTopic target = (targetTopic != null ? getMultiplexerTopic(targetTopic) : null);
        // No target, either from the branch mappings or because the mapped topic is not in this
        // multiplexer: any session path subscription is dropped, otherwise any direct subscription
        // to the masked topic.
        if (target == null) {
            unsubscribeFromSessionPathOrTopic(
                existingSessionPath,
                maskedTopic,
                subscriberId,
                subscriber,
                BRANCH_MAPPINGS);
        }
        else if (target == maskedTopic) {
            // The mapping points back at the node's own topic, so a session path subscription is
            // replaced by a direct one: the indirect subscription is removed first, then the
            // direct one is kept or completed.
            unsubscribeFromSessionPathAndNotify(
                existingSessionPath,
                subscriberId,
                subscriber,
                BRANCH_MAPPINGS);
            if (target.hasSubscriber(subscriberId)){
                onHasSubscription.accept(target);
            }
            else if (!getSubscriptionFilters().getSubscriptionFilter().subscribe(this, subscriber, target, NO_CACHE)) {
                completeSubscription(subscriberId, subscriber, target);
            }
        }
        else if (existingSessionPath != null && existingSessionPath.hasSubscription(subscriberId, target)) {
            // The session already follows this target through the session path, so nothing changes
            // apart from the callback.
            onHasSubscription.accept(target);
        }
        else {
            unsubscribeFromSessionPathOrTopic(
                existingSessionPath,
                maskedTopic,
                subscriberId,
                subscriber,
                BRANCH_MAPPINGS);
            // The old subscription is removed before the new one is made, and ensureSessionPath
            // creates a map entry only here, when a subscription through the path is attempted.
            subscribeSessionPathSubscriptionIndirectMapping(ensureSessionPath.get(), target, subscriberId, subscriber);
        }
    }

    /**
     * Add a subscription for a session path node, using the branch mapping target for the subscriber.
     *
     * @param subscriberId the subscriber id
     * @param subscriber the subscriber
     * @param node the session path node
     * @param topic the topic associated with the session path node (if any)
     */
    private void addSessionPathSubscription(
        int subscriberId,
        SubscriberMultiplexerState subscriber,
        IdentifiedTopicNode node,
        MultiplexerTopic topic) {
        final String path = node.getPath();
        final int topicId = node.getTopicId();
        // The index from indexOf is kept so ensureSessionPath can insert at it without a second
        // hash lookup.
        final int existingIndex = sessionPaths.indexOf(topicId);
        final SessionPath existing = existingIndex >= 0 ? sessionPaths.indexGet(existingIndex) : null;

        processSessionPathSubscription(
            branchMappings.targetFor(path, subscriber.getInternalClient()),
            existing,
            () -> ensureSessionPath(existingIndex, existing, topicId, path),
            topic,
            subscriberId,
            subscriber);

        // An entry that existed before but lost its last subscriber during processing is dropped
        // from the map.
        if (existing != null && !existing.hasSubscribers()) {
            sessionPaths.remove(topicId);
        }
    }
    /**
     * Retrieve the session path if it exists or create a session path with the specified path
     *
     * @param existingIndex the index of an existing entry in sessionPaths that corresponds to the topic id. Used
     *                      iff existing is null and a new Session path object is inserted at existingIndex
     * @param existing the existing corresponding session path or null if one doesn't exist
     * @param topicId the topic id
     * @param path  the topic path
     *
     * @return either the specified session path or a new one created with the specified path
     */
    private SessionPath ensureSessionPath(int existingIndex, SessionPath existing, int topicId, String path) {
        // existingIndex is the negative insertion index returned by indexOf when the entry was
        // absent; it stays valid only while sessionPaths has not been changed since that lookup.
        if (existing != null) {
            return existing;
        }
        final SessionPath sessionPath = new SessionPath(topicId, path, peakClientCount());
        sessionPaths.indexInsert(existingIndex, topicId, sessionPath);
        return sessionPath;
    }
    /**
     * Remove a subscription to a session path.
     *
     * @param topicId id of the topic to which the subscriber is subscribed
     * @param subscriberId
     *            The session being removed
     * @param subscriber
     *            The associated multiplexer session
     * @param reason
     *            The reason for the unsubscription
     * @return true if a session path subscription has been removed.
     */
    private boolean removeSessionPathSubscription(
            int topicId,
            int subscriberId,
            SubscriberMultiplexerState subscriber,
            Topics.UnsubscribeReason reason) {

        // The entry may be absent; unsubscribeFromSessionPathAndNotify returns false for null, so
        // this method then reports that nothing was removed.
        final SessionPath sessionPath = sessionPaths.get(topicId);
        if (unsubscribeFromSessionPathAndNotify(sessionPath, subscriberId, subscriber, reason)) {
            if (!sessionPath.hasSubscribers()) {
                sessionPaths.remove(topicId);
            }
            return true;
        }
        return false;
    }

    /**
     * Marks the topic as originating here and sends only its specification to each stream, unlike
     * enableReplicationAndSendValue, which also replays its load messages.
     */
    @Override
    public void enableReplication(Topic topic) {
        MultiplexerTopic mt = getMultiplexerTopic(topic);
        mt.setOrigin(true);
        if (!replicationStreams.isEmpty()) {
            forEachReplicationStream(topicAddReplicator(mt));
        }
    }

    @Override
    public void enableReplicationAndSendValue(Topic topic) {
        MultiplexerTopic mt = getMultiplexerTopic(topic);
        mt.setOrigin(true);
        if (!replicationStreams.isEmpty()) {
            forEachReplicationStream(topicAddWithValueReplicator(mt));
        }
    }

    /**
     * Only the origin flag changes; streams receive nothing.
     */
    @Override
    public void disableReplication(Topic topic) {
        getMultiplexerTopic(topic).setOrigin(false);
    }

    /**
     * A descendant reported because a parent path is selected is given the opposite kind of event:
     * ADDED becomes DESELECTED and REMOVED becomes SELECTED. Any other type is an error.
     */
    private static NotificationType getNotificationTypeForElidedDescendants(NotificationType type) {
        switch (type) {
            case ADDED:
                return NotificationType.DESELECTED;
            case REMOVED:
                return NotificationType.SELECTED;
            default:
                throw new AssertionError("Unexpected NotificationType for descendant event: " + type);
        }
    }

    private void dispatchTopicNotificationEvent(
            Topic topic,
            List<String> parentPaths,
            NotificationType type) {

        // For each notification selection a session holds, the topic's own path is tested first;
        // if it is not selected, each parent path from the caller is tried in order.
        if (notificationSelections.hasSelections()) {
            notificationSelections.walkSelections((subscriber, cid, snapshot) -> {
                SubscriberMultiplexerState client = getSubscriber(subscriber);
                if (snapshot.selects(topic.getPath(), NO_CACHE)) {
                    client.onTopicNotificationEvent(this, cid, topic, type);
                }
                else {
                    for (String path : parentPaths) {
                        if (snapshot.selects(path, NO_CACHE)) {

                            // Climbs from the topic towards the selected parent. Reaching a node
                            // with that path ends the climb; meeting an intermediate topic first
                            // ends this selection's processing with no event, since the return
                            // exits the lambda for this selection only.
                            TopicTreeNode parent = topic.getParent();
                            while (parent instanceof TopicNode) {
                                TopicNode parentNode = (TopicNode) parent;
                                if (path.equals(parentNode.getPath())) {
                                    break;
                                }
                                else if (parentNode instanceof Topic) {
                                    return;
                                }
                                else {
                                    parent = parentNode.getParent();
                                }
                            }

                            // For example, with parent path a selected and topic a/b/c added under
                            // a non-topic node a/b, the climb reaches a, then the session gets a
                            // descendant event for a/b/c and a DESELECTED descendant event for
                            // each topic visited below it.
                            client.onTopicDescendantEvent(this, cid, topic, type);
                            topic.visitDescendants(
                                    Topic.class,
                                    (node, level) -> {
                                        client.onTopicDescendantEvent(
                                                this,
                                                cid,
                                                node,
                                                getNotificationTypeForElidedDescendants(type));
                                        // Returning false is the same stop signal
                                        // reevaluateSubscriptions returns when a node has nothing
                                        // selectable below it.
                                        return false;
                                    });
                            // Events are sent for the first selected parent path only; the
                            // remaining parent paths are not checked.
                            return;
                        }
                    }
                }
            });
        }
    }

    @Override
    public TopicNotificationSelections getTopicNotificationSelections() {
        return notificationSelections;
    }

    @Override
    public boolean topicNotificationsSelectPath(SubscriberMultiplexerState client, ConversationId cid, String path) {
        return notificationSelections.selectsPath(client, cid, path, NO_CACHE);
    }

    @Override
    public int register(MultiplexerClientState client) {
        // Pending unregistrations are applied here only when more than
        // FLUSH_UNREGISTRATIONS_THRESHOLD are waiting, which bounds the batch without flushing on
        // each registration.
        flushUnregistrations(FLUSH_UNREGISTRATIONS_THRESHOLD);
        // The count is raised before the superclass assigns the identity; the atomic copy is
        // published with lazySet.
        clientCount.lazySet(++clientCountPlain);
        final int identity = super.register(client);
        if (client instanceof SubscriberMultiplexerState) {
            // Remote server sessions are tracked so topic removal checks can find them without
            // scanning all clients.
            if (((SubscriberMultiplexerState) client).isRemoteServerClient()) {
                remoteServerClients.set(identity);
            }
        }
        return identity;
    }

    @Override
    public void unregister(int identity) {
        // Only marks the identity; the session stays registered with the superclass until
        // flushUnregistrations runs, and until then queries in this class subtract it.
        unregistrationBatch.set(identity);
    }

    /**
     * A threshold of 0 flushes whenever at least one unregistration is pending.
     */
    void flushUnregistrations() {
        flushUnregistrations(0);
    }

    boolean hasUnflushedUnregistrations() {
        return !unregistrationBatch.isEmpty();
    }

    /**
     * Applies the whole batch when its size exceeds the threshold; for example with the default
     * 1,024, a batch of 1,024 waits and a batch of 1,025 is flushed.
     */
    private void flushUnregistrations(int threshold) {
        final int cardinality = unregistrationBatch.cardinality();
        if (cardinality > threshold) {
            LOG.trace("flushUnregistrations: cardinality={}", cardinality);
            selectionIndex.removeAll(unregistrationBatch);
            // The scratch set is cleared and lent to topics and then to session paths as working
            // space; session path entries for which removeSubscribers returns true are removed
            // from the map.
            topics.removeSubscribers(unregistrationBatch, clearedTemporaryBitSet(), this::onSubscriberRemoved);
            sessionPaths.
                removeAll(
                    (topicId, sp) -> sp.removeSubscribers(unregistrationBatch,
                                                          temporaryBitSet,
                                                          this::onSubscriberRemoved));
            // The plain counter is reduced by the batch size, then published to the atomic copy.
            clientCountPlain -= cardinality;
            clientCount.lazySet(clientCountPlain);
            // super.unregister runs after the topic and session path clean-up so getSubscriber can
            // still resolve each identity inside onSubscriberRemoved.
            UnsafeBitSetAccess.forEach(unregistrationBatch, identity -> {
                notificationSelections.removeSubscriber(identity);
                replicationStreams.remove(identity);
                super.unregister(identity);
            });
            topicRemovalVetoCache.sessionsClosed(unregistrationBatch);
            remoteServerClients.andNot(unregistrationBatch);
            // The batch is cleared last, after remoteServerClients and the veto cache have used
            // it.
            unregistrationBatch.clear();
            LOG.trace("end flushUnregistrations");
        }
    }

    @Override
    public MultiplexerTopic getMultiplexerTopic(Topic topic) {
        return topics.getTopic(topic.getTopicId());
    }

    /**
     * Negative identities are ignored here, as in each public method that takes a subscriber.
     * Potential session paths go through branch mappings; a plain topic is subscribed directly if
     * it exists and the filter allows it.
     */
    @Override
    public void addSubscription(SubscriberMultiplexerState subscriber, IdentifiedTopicNode node) {
        final int identity = subscriber.getIdentity();
        if (identity < 0) {
            return;
        }
        final MultiplexerTopic mt = topics.getTopic(node.getTopicId());
        if (node.isPotentialSessionPath()) {
            addSessionPathSubscription(identity, subscriber, node, mt);
        }
        else if (mt != null && !getSubscriptionFilters().getSubscriptionFilter().
            subscribe(this, subscriber, mt, NO_CACHE)) {
            completeSubscription(identity, subscriber, mt);
        }
    }

    /**
     * Shared final step for direct subscriptions: the topic map hook runs before the subscriber
     * bit is set, statistics follow for local sessions, and the subscriber receives the
     * specification and current load messages.
     */
    private void completeSubscription(
            int subscriberIdentity,
            SubscriberMultiplexerState client,
            MultiplexerTopic multiplexerTopic) {

        topics.onBeforeDirectSubscription(multiplexerTopic);
        multiplexerTopic.addSubscription(subscriberIdentity);
        if (!client.isRemoteServerClient()) {
            multiplexerTopic.incrementSubscriptionStatistics(subscriberIdentity);
        }
        client.onSubscribe(
            this,
            multiplexerTopic,
            multiplexerTopic.getTopicSpecification(),
            multiplexerTopic.getLoadMessages());

    }

    /**
     * A session path subscription is tried first; only if none was removed does the direct
     * subscription to the topic get removed.
     */
    @Override
    public void removeSubscription(SubscriberMultiplexerState client, IdentifiedTopicNode node,
                                   Topics.UnsubscribeReason reason) {
        final int identity = client.getIdentity();
        if (identity < 0) {
            return;
        }
        final int topicId = node.getTopicId();
        if (node.isPotentialSessionPath()
            && removeSessionPathSubscription(topicId, identity, client, reason)) {
            return;
        }
        final MultiplexerTopic mt = topics.getTopic(topicId);
        if (mt != null) {
            unsubscribeAndNotify(identity, client, mt, reason);
        }
    }

    private void unsubscribeAndNotify(int subscriberId, SubscriberMultiplexerState subscriber,
                                      MultiplexerTopic multiplexerTopic, Topics.UnsubscribeReason reason) {
        if (unsubscribe(subscriberId, subscriber, multiplexerTopic)) {
            subscriber.onUnsubscribe(this, multiplexerTopic, reason);
        }
    }

    /**
     * Dispatches on the kind of subscription object: a MultiplexerTopic is a direct subscription
     * and anything else is handled as a SessionPathSubscriptions.
     */
    @Override
    public boolean unsubscribe(SubscriberMultiplexerState subscriber, MessageMultiplexerTopic messageMultiplexerTopic) {
        if (messageMultiplexerTopic instanceof MultiplexerTopic) {
            return unsubscribe(subscriber.getIdentity(), subscriber, (MultiplexerTopic) messageMultiplexerTopic);
        }
        return unsubscribe(subscriber.getIdentity(), subscriber, (SessionPathSubscriptions) messageMultiplexerTopic);
    }

    /**
     * Returns false without side effects when the session was not subscribed; otherwise calls the
     * topic map hook that pairs with onBeforeDirectSubscription and adjusts statistics for local
     * sessions.
     */
    private boolean unsubscribe(int subscriberId, SubscriberMultiplexerState subscriber,
                                MultiplexerTopic multiplexerTopic) {

        if (multiplexerTopic.clearSubscriptionIfSet(subscriberId)) {
            topics.onAfterDirectUnsubscription(multiplexerTopic);
            if (!subscriber.isRemoteServerClient()) {
                multiplexerTopic.decrementSubscriptionStatistics(subscriberId);
            }
            return true;
        }
        return false;
    }

    /**
     * Unlike removeSessionPathSubscription this path does not notify the subscriber; it drops the
     * session path entry once that path has no subscriptions left.
     */
    private boolean unsubscribe(int subscriberId, SubscriberMultiplexerState subscriber,
                                SessionPathSubscriptions sessionPathSubscriptions) {
        SessionPath sessionPath = sessionPathSubscriptions.getSessionPath();
        SessionPathSubscriptions unsubscribed = sessionPath.clearSubscription(subscriberId);
        if (unsubscribed == null) {
            return false;
        }
        if (!subscriber.isRemoteServerClient()) {
            unsubscribed.getTarget().decrementSubscriptionStatistics(subscriberId);
        }
        if (sessionPath.isEmpty()) {
            sessionPaths.remove(sessionPath.getTopicId());
        }
        assert unsubscribed == sessionPathSubscriptions : unsubscribed + " != " + sessionPathSubscriptions;
        return true;
    }

    /**
     * Sends to each session whose bit is set in the subscriptions bit set; a non-subscriber
     * identity stops the loop and is reported by forEachSubscriber.
     */
    private void send(TopicMessageSource message, Subscriptions subscriptions) {
        forEachSubscriber(subscriptions, subscriber -> subscriber.sendTopicMessage(this, message));
    }

    /**
     * The new load messages are stored on the topic even when nobody is listening, so later
     * subscriptions and replicas start from the current value; the message is only sent when there
     * are subscribers or replicas.
     */
    @Override
    public void publishValue(Topic internalTopic, Function<MessageMultiplexerTopic, TopicLoadMessages> loadMessagesFactory) {
        final MultiplexerSourceTopic topic = topics.getSourceTopic(internalTopic);
        TopicLoadMessages loadMessages = loadMessagesFactory.apply(topic);
        topic.setLoadMessages(loadMessages);
        if (hasSubscribers(topic) || needsReplication(topic)) {
            publishValue(topic, internalTopic, loadMessages.latestValue());
        }
    }

    /**
     * The stored load messages are cleared, and the given value is still sent once to current
     * subscribers and replicas.
     */
    @Override
    public void publishValueRemoveValue(Topic internalTopic, IBytes value) {
        final MultiplexerSourceTopic topic = topics.getSourceTopic(internalTopic);
        topic.setLoadMessages(TopicLoadMessages.NO_MESSAGES);
        if (hasSubscribers(topic) || needsReplication(topic)) {
            publishValue(topic, internalTopic, new TopicLoadMessage(topic, value));
        }
    }

    /**
     * Stored load messages are left unchanged; the value is only forwarded to current subscribers
     * and replicas.
     */
    @Override
    public void publishValueStateless(Topic internalTopic, IBytes value) {
        final MultiplexerSourceTopic topic = topics.getSourceTopic(internalTopic);
        if (hasSubscribers(topic) || needsReplication(topic)) {
            publishValue(topic, internalTopic, new TopicLoadMessage(topic, value));
        }
    }

    /**
     * Replicas are sent the message before subscribers. No load messages are passed, so conflating
     * subscribers get no latest-value supplier.
     */
    private void publishValue(MultiplexerSourceTopic topic, Topic internalTopic, TopicMessageSource message) {
        if (needsReplication(topic)) {
            forEachReplicationStream(stream -> stream.onTopicUpdate(this, message));
        }
        if (hasSubscribers(topic)) {
            publishToSubscribers(topic, internalTopic, message, null);
        }
    }

    @Override
    public void publishDelta(Topic internalTopic, Function<MessageMultiplexerTopic, TopicLoadMessages> messageSourceFactory, IBytes delta) {
        final MultiplexerSourceTopic topic = topics.getSourceTopic(internalTopic);
        TopicLoadMessages messageSource = messageSourceFactory.apply(topic);
        topic.setLoadMessages(messageSource);
        // Both tests are taken once so the delta message is built at most once and shared by the
        // replication streams and the subscribers.
        final boolean hasSubscribers = hasSubscribers(topic);
        final boolean needsReplication = needsReplication(topic);
        if (hasSubscribers || needsReplication) {
            final TopicMessageSource message = TopicMessageSourceImpl.createDeltaMessageSource(topic, delta);
            if (needsReplication) {
                forEachReplicationStream(stream -> stream.onTopicUpdate(this, message));
            }
            if (hasSubscribers) {
                // The new load messages are passed on so conflating subscribers can fall back to
                // the latest full value instead of the delta.
                publishToSubscribers(topic, internalTopic, message, messageSource);
            }
        }
    }

    /**
     * Reference topics are never replicated from here; only their subscribers receive the value.
     */
    @Override
    public void publishValueToReferenceTopic(Topic topic, IBytes value) {
        final MultiplexerReferenceTopic mt = topics.getReferenceTopic(topic);
        if (hasSubscribers(mt)) {
            publishToSubscribers(mt, topic, new TopicLoadMessage(mt, value), null);
        }
    }

    @Override
    public void publishDeltaToReferenceTopic(Topic topic, IBytes value, IBytes delta) {
        final MultiplexerReferenceTopic mt = topics.getReferenceTopic(topic);
        if (hasSubscribers(mt)) {
            // The full value is wrapped as the latest-value source used if conflation replaces the
            // delta.
            publishToSubscribers(mt,
                                 topic,
                                 TopicMessageSourceImpl.createDeltaMessageSource(mt, delta),
                                 new TopicLoadMessage(mt, value));
        }
    }

    @Override
    public void republishValueToReplicas(Topic internalTopic) {
        // Replays the load messages already stored on the topic instead of building new ones.
        publishValueToReplicas(internalTopic, MessageMultiplexerTopic::getLoadMessages);
    }

    @Override
    public void publishValueToReplicas(Topic internalTopic, Function<MessageMultiplexerTopic, TopicLoadMessages> loadMessagesFactory) {
        // Does nothing without replication streams; the topic is asserted to be an origin topic,
        // and the stored load messages are not replaced.
        if (!replicationStreams.isEmpty()) {
            final MultiplexerSourceTopic mt = topics.getSourceTopic(internalTopic);
            assert mt.isOrigin() : internalTopic;
            final TopicLoadMessages loadMessages = loadMessagesFactory.apply(mt);
            final TopicMessageSource latestValue = loadMessages.latestValue();
            forEachReplicationStream(stream -> stream.onTopicUpdate(this, latestValue));
        }
    }

    /**
     * Replicas receive the full latest value while subscribers receive only the delta; the new
     * load messages are stored on the topic first.
     */
    @Override
    public void publishDeltaToSubscribersValueToReplicas(Topic internalTopic,
                                                         Function<MessageMultiplexerTopic, TopicLoadMessages> loadMessagesFactory,
                                                         IBytes delta) {
        final MultiplexerSourceTopic mt = topics.getSourceTopic(internalTopic);
        final TopicLoadMessages loadMessages = loadMessagesFactory.apply(mt);
        mt.setLoadMessages(loadMessages);
        assert mt.isOrigin() : internalTopic;
        if (!replicationStreams.isEmpty()) {
            final TopicMessageSource latestValue = loadMessages.latestValue();
            forEachReplicationStream(stream -> stream.onTopicUpdate(this, latestValue));
        }
        if (hasSubscribers(mt)) {
            final TopicMessageSource message = TopicMessageSourceImpl.createDeltaMessageSource(mt, delta);
            publishToSubscribers(mt, internalTopic, message, loadMessages);
        }
    }

    /**
     * A topic counts as subscribed if any session subscribes directly or through any session path
     * mapped onto it.
     */
    private static boolean hasSubscribers(MultiplexerTopic topic) {
        return topic.hasSubscribers() || !topic.getSessionPathSubscriptions().isEmpty();
    }

    /**
     * Replication needs the topic to originate here and at least one stream to exist.
     */
    private boolean needsReplication(MultiplexerSourceTopic topic) {
        return topic.isOrigin() && !replicationStreams.isEmpty();
    }

    private void publishToSubscribers(MultiplexerTopic topic, Topic internalTopic, TopicMessageSource message,
                                      TopicLoadMessages loadMessages) {

        // Topics with ALWAYS conflation hand each subscriber the message with a latest-value
        // supplier; other policies send the message as is.
        if (internalTopic.getTopicSpecification().getConflationPolicy() ==
                ConflationPolicy.ALWAYS) {
            assert !(internalTopic instanceof TimeSeriesQueryable) : "Should be enforced by specification";
            // The supplier is null when the caller has no load messages, as for plain value
            // publications.
            final Supplier<TopicMessageSource> latestValue = loadMessages == null ? null : loadMessages::latestValue;
            conflateToSubscribers(message, latestValue, topic);
        }
        else {
            send(message, topic);
        }
        // Session path subscribers are handled after direct subscribers, whatever the topic's
        // conflation policy.
        publishToLinkedSubscriptions(topic, message, loadMessages);
    }

    private void publishToLinkedSubscriptions(
            MultiplexerTopic topic,
            TopicMessageSource message,
            TopicLoadMessages loadMessages) {
        IntObjectMap<SessionPathSubscriptions> sessionPathSubscriptions = topic.getSessionPathSubscriptions();
        if (!sessionPathSubscriptions.isEmpty()) {
            publishToSessionPathSubscriptions(message, loadMessages, sessionPathSubscriptions);
        }
    }

    private void publishToSessionPathSubscriptions(
            TopicMessageSource message,
            TopicLoadMessages loadMessages,
            IntObjectMap<SessionPathSubscriptions> sessionPathSubscriptions) {
        for (Iterator<IntObjectCursor<SessionPathSubscriptions>> iterator =
             sessionPathSubscriptions.iterator(); iterator.hasNext();) {
            IntObjectCursor<SessionPathSubscriptions> entry = iterator.next();
            assert entry.value.hasSubscribers();
            // Each session path subscription gets its own copy of the message bound to that
            // subscription, and its own specification decides conflation.
            final TopicMessageSource duplicate = message.duplicate(entry.value);
            InternalTopicSpecification<?> specification = entry.value.getTopicSpecification();
            // Time series topics are sent without conflation here
            if (specification.getConflationPolicy() == ConflationPolicy.ALWAYS
                && specification.getType() != TopicType.TIME_SERIES) {
                conflateToLinkedSubscribers(entry.value, duplicate, loadMessages);
            }
            else {
                send(duplicate, entry.value);
            }
        }
    }

    private void conflateToSubscribers(
            TopicMessageSource messageSource,
            Supplier<TopicMessageSource> latestValue,
            Subscriptions subscriptions) {

        forEachSubscriber(subscriptions, s -> s.conflateMessage(this, messageSource, latestValue));
    }

    /**
     * With load messages present, the latest value is duplicated for this session path lazily and
     * at most once: the first get builds the duplicate and swaps in a supplier that returns it.
     */
    private void conflateToLinkedSubscribers(SessionPathSubscriptions sessionPathSubscriptions,
                                             TopicMessageSource duplicate,
                                             TopicLoadMessages loadMessages) {
        if (loadMessages == null) {
            conflateToSubscribers(duplicate, null, sessionPathSubscriptions);
        }
        else {
            conflateToSubscribers(duplicate, new Supplier<TopicMessageSource>() {
                // The lambda replaces itself, so later calls from other subscribers of the same
                // session path reuse the same duplicate object.
                private Supplier<TopicMessageSource> duplicateValueSupplier = () -> {
                    final TopicMessageSource m = loadMessages.latestValue().duplicate(sessionPathSubscriptions);
                    duplicateValueSupplier = () -> m;
                    return m;
                };

                @Override
                public TopicMessageSource get() {
                    return duplicateValueSupplier.get();
                }
            }, sessionPathSubscriptions);
        }
    }

    /**
     * The cast relies on the identity belonging to a registered subscriber; the assertion reports
     * the identity and client when it does not.
     */
    private SubscriberMultiplexerState getSubscriber(int subscriberId) {
        final MultiplexerClientState client = getClient(subscriberId);
        assert client instanceof SubscriberMultiplexerState : "No subscriber " + subscriberId + " for " + this + " : " +
                client;
        return (SubscriberMultiplexerState) client;
    }

    /**
     * Iteration stops at the first identity that is not a subscriber; the exception is caught and
     * reported, so later subscribers in the set are skipped rather than the error reaching the
     * caller.
     */
    void forEachSubscriber(BitSet subscribers, Consumer<SubscriberMultiplexerState> action) {
        try {
            UnsafeBitSetAccess.forEach(subscribers, id -> {
                final MultiplexerClientState client = getClient(id);
                if (client instanceof SubscriberMultiplexerState) {
                    action.accept((SubscriberMultiplexerState) client);
                } else {
                    throw new IllegalStateException("Client " + id + " is not a subscriber: " + client);
                }
            });
        } catch (IllegalStateException e) {
            handleMultiplexerFailure(e);
        }
    }

    /**
     * Clears the bit of each subscriber after running the action, so bits left afterwards are
     * exactly the identities that were not subscribers.
     */
    void forEachSubscriberMutatingSubscribers(BitSet subscribers, Consumer<SubscriberMultiplexerState> action) {

        UnsafeBitSetAccess.forEach(subscribers, id -> {
            final MultiplexerClientState client = getClient(id);
            if (client instanceof SubscriberMultiplexerState) {
                action.accept((SubscriberMultiplexerState) client);
                subscribers.clear(id);
            }
        });

        // Leftover identities are reported, added to the unregistration batch and flushed at once
        // with threshold 0.
        if (!subscribers.isEmpty()) {
            handleMultiplexerFailure(new IllegalStateException("Some clients are not subscribers: " + subscribers));
            unregistrationBatch.or(subscribers);
            flushUnregistrations();
        }
    }

    void handleMultiplexerFailure(Exception e) {
        // Builds a diagnostic report of this state and logs it with the exception.
        String reportSummary = diagnosticReporter.createReport(this, false);
        LOG.error("MULTIPLEXER_FAILURE", reportSummary, e);
    }

    MultiplexerTopicMap getMultiplexerTopicMap() {
        return topics;
    }

    int getClientCount() {
        return clientCount.get();
    }

    /**
     * Callback for topic removal: the subscriber is told the topic went away, and the result is
     * true for local sessions.
     */
    private boolean onUnsubscribe(MessageMultiplexerTopic topic, int subscriberId) {
        final SubscriberMultiplexerState subscriber = getSubscriber(subscriberId);
        subscriber.onUnsubscribe(this, topic, Topics.UnsubscribeReason.REMOVAL);
        return !subscriber.isRemoteServerClient();
    }

    /**
     * Callback for subscriber removal during flushUnregistrations; like onUnsubscribe it reports
     * whether the session is local, but sends no notification.
     */
    private boolean onSubscriberRemoved(MessageMultiplexerTopic topic, int subscriberId) {
        return !getSubscriber(subscriberId).isRemoteServerClient();
    }

    @MultiplexerOnly
    void reportSessions(RecordReport<SessionFields> sessionsReport, RecordReport<TopicSelectionsFields> selectionsReport)
            throws IOException {

        // An identity-based set keeps one entry per distinct TopicSelections object, so selections
        // shared by several sessions through the interner are reported once.
        final Set<TopicSelections> allSelections = Collections.newSetFromMap(new IdentityHashMap<>());
        for (MultiplexerClientState c : clients()) {
            c.diagnosticReport(sessionsReport);
            sessionsReport.nextRecord();
            if (c instanceof SubscriberMultiplexerState) {
                allSelections.add(((SubscriberMultiplexerState) c).getTopicSelections());
            }
        }
        for (TopicSelections ts : allSelections) {
            // The identity hash code ties each group of selection rows to the sessions reporting
            // the same object; INDEX numbers the selectors within a group from 0.
            final int id = System.identityHashCode(ts);
            final AtomicInteger i = new AtomicInteger(0);
            ts.forEach(
                LambdaCheckedExceptionWorkarounds.rethrow((selector, subscribe) -> {
                    selectionsReport.set(TopicSelectionsFields.ID, id);
                    selectionsReport.set(TopicSelectionsFields.INDEX, i.getAndIncrement());
                    selectionsReport.set(TopicSelectionsFields.TOPIC_SELECTOR, selector.getExpression());
                    selectionsReport.set(TopicSelectionsFields.SUBSCRIBE, subscribe);
                    selectionsReport.nextRecord();
                }));
        }
    }

    @MultiplexerOnly
    void reportTopics(
            RecordReport<TopicFields> topicReport,
            RecordReport<SubscriptionFields> subscriptionReport)
        throws IOException {
        topics.diagnosticReport(topicReport, subscriptionReport);
    }

    @Override
    public void addSelector(SubscriberMultiplexerState subscriber, InternalTopicSelector selector) {
        // Selectors are indexed by session identity; sessionsThatMightSelect queries this index
        // when a topic or session path appears.
        selectionIndex.add(selector, subscriber.getIdentity());
    }

    @Override
    public void removeSelector(SubscriberMultiplexerState subscriber, InternalTopicSelector selector) {
        selectionIndex.remove(selector, subscriber.getIdentity());
    }

    @Override
    public OneWayServiceReferenceFactory<TopicSpecificationInfo> getNotifySubscriptionReferenceFactory() {
        return notifySubscriptionReferenceFactory;
    }

    @Override
    public OneWayServiceReferenceFactory<UnsubscriptionNotification> getNotifyUnsubscriptionReferenceFactory() {
        return notifyUnsubscriptionReferenceFactory;
    }

    @Override
    public OneWayServiceReferenceFactory<TopicNotificationEvent> getTopicNotificationEventReferenceFactory() {
        return topicNotificationEventReferenceFactory;
    }

    @Override
    public OneWayServiceReferenceFactory<TopicDescendantEvent> getTopicDescendantEventReferenceFactory() {
        return topicDescendantEventReferenceFactory;
    }

    @Override
    public void addReplicationStream(MultiplexerClientState client, MultiplexerReplicationStream stream) {
        // One stream per client is expected; the assertion checks that no stream was replaced.
        final MultiplexerReplicationStream existing = replicationStreams.put(client.getIdentity(), stream);
        assert existing == null;

        // send partition events
        ownedPartitions.forEach(event -> stream.onPartitionEvent(
            this,
            changeEventType(event, PartitionEvent.Type.PARTITION_GAINED)));

        // send serialised objects and recovery complete iff partition 0 owned
        final PartitionEvent partition0Event = ownedPartitions.get(0);
        if (partition0Event != null) {
            serialisedObjects.getAll().forEach(v -> stream.onSerialisedObject(this, v));
            // Sent when partition 0's latest event type is at or after
            // PARTITION_0_CONFIGURATION_RECOVERED in enum order.
            if (PartitionEvent.Type.PARTITION_0_CONFIGURATION_RECOVERED.compareTo(partition0Event.getType()) <= 0) {
                stream.onPartitionEvent(
                    this,
                    changeEventType(partition0Event, PartitionEvent.Type.PARTITION_0_CONFIGURATION_RECOVERED));
            }
        }

        // Only topics originating here are sent; source topics also replay their load messages.
        Consumer<MultiplexerTopic> notifier = mt -> {
            if (mt.isOrigin()) {
                topicAddWithValueReplicator(mt).accept(stream);
            }
        };
        topics.forEachTopic(notifier);

        // send partition recovered event
        ownedPartitions.forEach(event -> {
            if (event.getType() == PartitionEvent.Type.PARTITION_RECOVERED) {
                stream.onPartitionEvent(this, event);
            }
        });
    }

    /**
     * Returns the same event when it already has the wanted type, otherwise a new event with that
     * type and the same partition generation.
     */
    private static PartitionEvent changeEventType(PartitionEvent event, PartitionEvent.Type type) {
        if (event.getType() == type) {
            return event;
        }
        return new PartitionEvent(type, event.getPartitionGeneration());
    }

    private Consumer<MultiplexerReplicationStream> topicAddWithValueReplicator(MultiplexerTopic mt) {

        if (mt instanceof MultiplexerSourceTopic) {

            // The load messages are captured when the replicator is built, so the returned
            // consumer replays that snapshot to each stream it is given.
            final TopicLoadMessages loadMessages = mt.getLoadMessages();

            return stream -> {
                stream.onTopicAdded(this, topicInfo(mt), mt.getTopicSpecification().getTopicPriority());
                loadMessages.forEach(
                    Scope.ALL_MESSAGES,
                    m -> stream.onTopicUpdate(this, m));
            };
        }
        else {
            // Topics that are not source topics are replicated by specification only.
            return topicAddReplicator(mt);
        }

    }

    private Consumer<MultiplexerReplicationStream> topicAddReplicator(MultiplexerTopic mt) {
        return stream -> stream.onTopicAdded(this, topicInfo(mt), mt.getTopicSpecification().getTopicPriority());
    }

    /**
     * Carries the topic id, path and specification sent to replicas when a topic is added.
     */
    private static TopicSpecificationInfo topicInfo(MultiplexerTopic mt) {
        return new TopicSpecificationInfo(mt.getTopicId(), mt.getPath(), mt.getTopicSpecification());
    }

    @Override
    public void onPartitionEvent(PartitionEvent event) {
        final PartitionGeneration partitionGeneration = event.getPartitionGeneration();
        final int partition = partitionGeneration.getPartition();
        switch (event.getType()) {
        // A gained partition is recorded with its event; a lost one is cleared, and losing
        // partition 0 also drops the serialised objects held for it.
        case PARTITION_GAINED:
            ownedPartitions.set(partition, event);
            break;

        case PARTITION_LOST:
            ownedPartitions.set(partition, null);
            //all serialised objects are on partition 0
            if (partition == 0) {
                serialisedObjects.clear();
            }
            break;

        default:
            // Other event types are expected for the generation already recorded, and replace the
            // stored event so later streams see the latest state.
            assert ownedPartitions.get(partition).getPartitionGeneration().getGeneration() ==
                partitionGeneration.getGeneration();
            ownedPartitions.set(partition, event);
            break;
        }

        // Each stream receives every partition event, including losses.
        forEachReplicationStream(s -> s.onPartitionEvent(this, event));
    }

    @Override
    public void serialisedObject(SerialisedObject object) {

        // Serialised objects are kept and forwarded only while partition 0 is owned; otherwise the
        // call has no effect.
        if (ownedPartitions.get(0) != null) {
            serialisedObjects.add(object);

            if (!replicationStreams.isEmpty()) {
                forEachReplicationStream(s -> s.onSerialisedObject(this, object));
            }
        }
    }

    @Override
    public void removeSerialisedObject(SerialisedKey key) {

        // Removal follows the same partition 0 rule as serialisedObject.
        if (ownedPartitions.get(0) != null) {
            serialisedObjects.remove(key);

            if (!replicationStreams.isEmpty()) {
                forEachReplicationStream(s -> s.onRemoveSerialisedObject(this, key));
            }
        }
    }

    private void forEachReplicationStream(Consumer<MultiplexerReplicationStream> action) {
        replicationStreams.forEach((IntObjectProcedure<MultiplexerReplicationStream>) (k, v) -> action.accept(v));
    }

    @Override
    public void queueForProcessing(MultiplexerClientState client) {
        // Without a positive maximum delay the client is queued at once; otherwise delaySend may
        // hold it on the timer wheel instead.
        if (writeMaximumDelayMS <= 0 || !delaySend(client)) {
            super.queueForProcessing(client);
        }
    }

    private boolean delaySend(MultiplexerClientState client) {
        int identity = client.getIdentity();
        // The client decides from its own queued bytes and the threshold whether to wait; a
        // delayed client is queued by reallyQueueForProcessing when its timer expires.
        if (identity >= 0 && client.delaySend(writeThresholdBytes)) {
            LOG.trace(
                "{} queue has fewer than {} bytes, delaying for {} ms",
                client,
                writeThresholdBytes,
                writeMaximumDelayMS);
            writeCoalescingTimer.add(identity, writeMaximumDelayMS);
            return true;
        }
        return false;
    }

    @Override
    protected long queueDelayedClientsForProcessing(long now) {
        // The timer's wait is converted from milliseconds to nanoseconds so the smaller of the two
        // waits is returned to the caller.
        return Math.min(
            TimeUnit.MILLISECONDS.toNanos(writeCoalescingTimer.drainExpired(now, clients(), reallyQueueForProcessing)),
            super.queueDelayedClientsForProcessing(now));
    }

    @Override
    public void setTopicMetrics(Topic topic, TopicMetrics newMetrics) {
        topics.setTopicMetrics(topic, newMetrics);
    }

    public void accumulateTopicMetrics() {
        topics.accumulateTopicMetrics();
    }

    @Override
    public InternSet<TopicSelections> getInternedTopicSelections() {
        return internedTopicSelections;
    }

    @Override
    public void setRemoteTopicRemovalState(SubscriberMultiplexerState client, Topic topic, boolean satisfied) {
        // A removed topic gets no veto record; for a live topic the state is recorded only for a
        // registered identity.
        if (topic.isRemoved()) {
            // topic already removed, nothing to record
            return;
        }
        final int subscriberId = client.getIdentity();
        if (subscriberId >= 0) {
            topicRemovalVetoCache.setTopicState(topic.getTopicId(), subscriberId, satisfied);
        }
    }

    @Override
    public MultiplexerDownstreamTopicRemovalState precheckDownstreamTopicRemoval(BasicTopic topic) {
        final int topicId = topic.getTopicId();

        // A recorded veto decides the answer at once; with no remote server subscribers removal is
        // satisfied locally; otherwise the answer is left to queryDownstreamTopicRemoval.
        if (topicRemovalVetoCache.isVetoed(topicId)) {
            return MultiplexerDownstreamTopicRemovalState.UNSATISFIED;
        }

        if (remoteServerSubscriptions(topicId).isEmpty()) {
            return MultiplexerDownstreamTopicRemovalState.SATISFIED;
        }

        return MultiplexerDownstreamTopicRemovalState.UNKNOWN;
    }

    @Override
    public List<CompletableFuture<TopicRemovalStateResponse>> queryDownstreamTopicRemoval(BasicTopic topic) {
        final List<CompletableFuture<TopicRemovalStateResponse>> results;
        final int topicId = topic.getTopicId();
        // The set is usually the scratch bit set, and the mutating loop below clears its bits, so
        // the list capacity is taken from its cardinality first.
        final BitSet remoteServerSubscriptions = remoteServerSubscriptions(topicId);
        if (remoteServerSubscriptions.isEmpty()) {
            return Collections.emptyList();
        }
        results = new ArrayList<>(remoteServerSubscriptions.cardinality());
        final TopicRemovalStateRequest request = new TopicRemovalStateRequest(topicId);
        forEachSubscriberMutatingSubscribers(remoteServerSubscriptions, subscriber -> {
            final InternalClient client = subscriber.getInternalClient();
            // Only remote servers at protocol 17 or later are asked; older ones are skipped and
            // add no future to the list.
            if (client.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_17_VERSION)) {
                final ServiceReference<TopicRemovalStateRequest, TopicRemovalStateResponse> service =
                    client.getServiceWiring().getServiceLocator().obtainService(QUERY_TOPIC_REMOVAL_STATE);
                results.add(service.sendCommand(request));
            }
        });

        return results;
    }

    /**
     * @return the session IDs of the subscribers of the topic which are remote servers. The returned bit set may be
     *         a reference to the internal {@link #temporaryBitSet} and should be used immediately (i.e. it will be
     *         cleared by the next call to {@link #clearedTemporaryBitSet()}).
     */
    private BitSet remoteServerSubscriptions(int topicId) {
        //optimisation for common case
        if (remoteServerClients.isEmpty()) {
            return EMPTY_BITSET;
        }

        final MultiplexerTopic multiplexerTopic = topics.getTopic(topicId);

        //optimisation for common case
        if (multiplexerTopic == null) {
            return EMPTY_BITSET;
        }

        // Remote server sessions subscribed directly to the topic, minus pending unregistrations;
        // for example remote {3, 7}, subscribers {1, 3} and batch {} give {3}.
        final BitSet remoteServerSubscriptions = clearedTemporaryBitSet();
        remoteServerSubscriptions.or(remoteServerClients);
        remoteServerSubscriptions.and(multiplexerTopic);
        remoteServerSubscriptions.andNot(unregistrationBatch);
        return remoteServerSubscriptions;
    }

    /**
     * Walks the topic tree for one session, visiting only paths its selectors might match, and
     * subscribes, keeps or drops each subscription against the given principal.
     */
    @Override
    public void reevaluateSubscriptions(
            SubscriberMultiplexerState subscriber,
            AuthenticatedPrincipal currentPrincipal) {
        final int subscriberId = subscriber.getIdentity();
        if (subscriberId < 0) {
            return;
        }

        final Function<String, HasEntry> potentiallySelectedPaths =
            selectionIndex.potentiallySelectedPathsForSession(subscriberId);

        topicTree.visitDescendants(
            IdentifiedTopicNode.class,
            (node, level) -> {
                // The walk stops descending if the session is unregistered while it runs.
                if (subscriber.getIdentity() < 0) {
                    return false;
                }

                final String path = node.getPath();
                final HasEntry potentiallySelected = potentiallySelectedPaths.apply(path);

                if (potentiallySelected.hasEntry()) {
                    if (node.isPotentialSessionPath()) {
                        if (subscriber.selects(path, NO_CACHE)) {
                            reevaluateSubscriptionToSelectedSessionPath(
                                subscriberId,
                                subscriber,
                                currentPrincipal,
                                node);
                        }
                    }
                    else {
                        reevaluateSubscriptionToTopic(
                            subscriberId,
                            subscriber,
                            currentPrincipal,
                            (Topic) node);
                    }
                }

                // Descends only where the selection index says selectable paths may lie below.
                return potentiallySelected.hasDescendants();
            });
    }

    /**
     * Reevaluate the subscription for a selected session path node, unsubscribing the subscriber if no longer
     * authorised. Notify if unsubscribe.
     */
    private void reevaluateSubscriptionToSelectedSessionPath(
        int subscriberId,
        SubscriberMultiplexerState subscriber,
        AuthenticatedPrincipal currentPrincipal,
        IdentifiedTopicNode node) {
        final int topicId = node.getTopicId();
        final String path = node.getPath();

        // The branch mapping target is resolved for the session's client, while permissions below
        // are checked against the given principal.
        final Topic targetTopic = branchMappings.targetFor(path, subscriber.getInternalClient());
        final int existingIndex = sessionPaths.indexOf(topicId);
        final SessionPath existingSessionPath =
            existingIndex >= 0 ? sessionPaths.indexGet(existingIndex) : null;

        final MultiplexerTopic maskedTopic = topics.getTopic(topicId);
        processSessionPathSubscription(
            targetTopic,
            existingSessionPath,
            () -> ensureSessionPath(existingIndex, existingSessionPath, topicId, path),
            maskedTopic,
            subscriberId,
            subscriber,
            target -> {
                // For a direct subscription to the node's own topic, it is dropped only if the
                // principal is neither authorised by the topic nor able to read the path.
                if (target == maskedTopic) {
                    // The target is the same as node's matching topic subscription. Need to check if need to
                    // unsubscribe
                    if (!targetTopic.isPrincipalAuthorised(currentPrincipal) && !canReadTopic(currentPrincipal, path)) {
                        unsubscribeAndNotify(subscriberId, subscriber, target, AUTHORIZATION);
                    }
                }
                else if (!canReadTopic(currentPrincipal, path)) {
                    // There is an existing session subscription that may need to be removed
                    unsubscribeFromSessionPathAndNotify(existingSessionPath, subscriberId, subscriber, AUTHORIZATION);
                }
            });
    }

    /**
     * Reevaluate the authorisations for a subscription to a direct topic subscription. If cannot subscribe,
     * unsubscribe the subscriber. Notify if unsubscribe.
     */
    private void reevaluateSubscriptionToTopic(
            int subscriberId,
            SubscriberMultiplexerState subscriber,
            AuthenticatedPrincipal currentPrincipal,
            Topic topic) {

        final MultiplexerTopic mt = getMultiplexerTopic(topic);
        if (mt == null) {
            // Topic must have been removed
            return;
        }

        // An existing subscription is checked with the same rule as session paths; a missing one
        // is attempted through the selected-subscription filter.
        if (mt.hasSubscriber(subscriberId)) {
            if (!topic.isPrincipalAuthorised(currentPrincipal) && !canReadTopic(currentPrincipal, mt.getPath())) {
                unsubscribeAndNotify(subscriberId, subscriber, mt, AUTHORIZATION);
            }
        }
        else if (!getSubscriptionFilters().getSelectedSubscriptionFilter().
                subscribe(this, subscriber, mt, NO_CACHE)) {
            completeSubscription(subscriberId, subscriber, mt);
        }
    }

    /**
     * Changes the caller's bit set: pending unregistrations and identities that are not
     * subscribers are removed before the walk.
     */
    @Override
    public void reevaluateSubscriptions(PathFilter pathFilter, BitSet sessions) {
        sessions.andNot(unregistrationBatch);
        UnsafeBitSetAccess.forEach(sessions, id -> {
            if (!(getClient(id) instanceof SubscriberMultiplexerState)) {
                sessions.clear(id);
            }
        });
        reevaluateSubscriptionsForSubscribers(pathFilter, sessions);
    }

    @Override
    public void reevaluateSubscriptions(PathFilter pathFilter) {
        // Collects every registered subscriber into the scratch set; the walk below does not clear
        // it.
        final BitSet subscribers = clearedTemporaryBitSet();
        for (MultiplexerClientState c : clients()) {
            if (c instanceof SubscriberMultiplexerState) {
                int identity = c.getIdentity();
                if (identity >= 0) {
                    subscribers.set(identity);
                }
            }
        }
        reevaluateSubscriptionsForSubscribers(pathFilter, subscribers);
    }

    /**
     * The whole tree is walked; the path filter only decides which nodes are reevaluated.
     */
    private void reevaluateSubscriptionsForSubscribers(PathFilter pathFilter, BitSet subscribers) {
        if (subscribers.isEmpty()) {
            return;
        }
        topicTree.visitDescendants(
            IdentifiedTopicNode.class,
            (node, level) -> {
                if (pathFilter.test(node.getPath())) {
                    reevaluateSubscriptionsForNode(subscribers, node);
                }
                return true;
            });
    }

    private void reevaluateSubscriptionsForNode(BitSet subscribers, IdentifiedTopicNode node) {
        // Reset once per node, since every subscriber in the set tests the same path.
        topicPathSelectionCache.reset();
        final String path = node.getPath();
        final SubscriptionFilter filter = getSubscriptionFilters().getSelectedSubscriptionFilter();
        if (node.isPotentialSessionPath()) {
            forEachSubscriber(
                subscribers,
                subscriber -> {
                    if (subscriber.selects(path, topicPathSelectionCache)) {
                        reevaluateSubscriptionToSelectedSessionPath(
                            subscriber.getIdentity(),
                            subscriber,
                            subscriber.getInternalClient(),
                            node);
                    }
                });
        }
        else {
            final Topic topic = (Topic) node;
            final MultiplexerTopic mt = getMultiplexerTopic(topic);
            if (mt == null) {
                return;
            }
            forEachSubscriber(
                subscribers,
                subscriber -> {
                    final InternalClient internalClient = subscriber.getInternalClient();
                    // A session the topic itself authorises is skipped entirely: it is neither
                    // unsubscribed nor newly subscribed here.
                    if (topic.isPrincipalAuthorised(internalClient)) {
                        return;
                    }
                    final int subscriberId = subscriber.getIdentity();
                    if (mt.hasSubscriber(subscriberId)) {
                        if (!canReadTopic(internalClient, path)) {
                            unsubscribeAndNotify(subscriberId, subscriber, mt, AUTHORIZATION);
                        }
                    }
                    else if (!filter.subscribe(this, subscriber, mt, topicPathSelectionCache)) {
                        completeSubscription(subscriberId, subscriber, mt);
                    }
                });
        }
    }

    @Override
    public boolean canReadTopic(AuthenticatedPrincipal principal, String path) {
        // Read access means the READ_TOPIC permission on the path.
        return authorisation.hasPathAccess(principal, READ_TOPIC_PERMISSIONS, path);
    }

    @Override
    public TopicMessageFormat getZlibMessageFormat() {
        return zlibMessageFormat;
    }

    @Override
    public void assertTopicStateIsConsistent() {

        // Checks both directions: each topic in the tree must be in the multiplexer, and each
        // multiplexer topic must still be in the tree, otherwise IllegalStateException is thrown.
        topicTree.forEachDescendantTopic(t -> {
            if (topics.getTopic(t.getTopicId()) == null) {
                throw new IllegalStateException("Multiplexer is missing topic: " + t);
            }
        });

        topics.forEachTopic(mt -> {
            if (topicTree.getTopicById(mt.getTopicId()) == null) {
                throw new IllegalStateException("Multiplexer has orphaned topic: " + mt);
            }
        });
    }


    /**
     * Compresses topic messages with zlib at the level from the topic specification, keeping the
     * compressed form only when it is strictly smaller.
     */
    private static final class ZLibMessageFormat implements TopicMessageFormat {

        private final ZlibCompression zlibCompression =new ZlibCompression();

        @Override
        public Type getType() {
            return Type.ZLIB_COMPRRESSED;
        }

        @Override
        public TopicMessage apply(TopicMessage uncompressed) {
            final MessageMultiplexerTopic topic = uncompressed.getTopic();
            final int compressionLevel = topic.getTopicSpecification().getCompressionLevel();
            // A compression level of 0 means the message is returned uncompressed.
            if (compressionLevel != 0) {
                final byte[] uncompressedBytes = uncompressed.getValueOrDelta();
                final int dataLength = uncompressedBytes.length;

                final IBytesOutputStream compressedBytes = zlibCompression
                                                                        .compress(compressionLevel,
                                                                                  uncompressedBytes,
                                                                                  0,
                                                                                  dataLength);
                // For example, 100 bytes that compress to 60 are sent as a zlib message carrying
                // both forms, while 100 bytes that compress to 120 are sent unchanged.
                if (compressedBytes.length() < dataLength) {
                    return TopicMessage.create(
                        MessageEncoding.ZLIB.encodeWithMessageTypeByte(uncompressed.getMessageType()),
                        topic,
                        uncompressed.getValueOrDelta(),
                        compressedBytes.toByteArray());
                }
            }

            return uncompressed;
        }

        @Override
        public TopicMessage createDeltaMessage(MessageMultiplexerTopic topic, IBytes delta) {
            final int compressionLevel = topic.getTopicSpecification().getCompressionLevel();
            // Unlike apply, a delta is always wrapped in a new message, compressed or not, and
            // carries the delta message type byte.
            final byte[] uncompressedBytes = delta.toByteArrayInternal();
            if (compressionLevel != 0) {
                final int dataLength = uncompressedBytes.length;

                final IBytesOutputStream compressedBytes = zlibCompression
                                                                        .compress(compressionLevel,
                                                                                  uncompressedBytes,
                                                                                  0,
                                                                                  dataLength);
                if (compressedBytes.length() < dataLength) {
                    return TopicMessage.create(
                        MessageEncoding.ZLIB.encodeWithMessageTypeByte((byte) 5),
                        topic,
                        uncompressedBytes,
                        compressedBytes.toByteArray());
                }
            }

            // (byte) 5 is the message type byte used for delta messages
            return TopicMessage.create((byte) 5, topic, uncompressedBytes, uncompressedBytes);
        }
    }

    /**
     * Shares one session path entry across all sessions evaluated for one path: initialise is
     * called before each evaluate, evaluate subscribes one session, and close updates the map once
     * at the end.
     */
    private class SessionPathSubscriptionEvaluator {

        private SessionPath sessionPath;
        private MultiplexerTopic topic;
        /**
         * Index from indexOf at initialise: non-negative for an entry already in the map, negative
         * when the entry was created here and is not yet inserted.
         */
        private int existing;
        private BranchMappingsForSessionPath branchMappingsForSessionPath;

        void initialise(int topicId, String path) {
            // Only the first call does any work; later calls for other sessions reuse the same
            // entry, topic and branch mappings.
            if (sessionPath == null) {
                existing = sessionPaths.indexOf(topicId);
                if (existing < 0) {
                    sessionPath = new SessionPath(topicId, path, peakClientCount());
                }
                else {
                    sessionPath = sessionPaths.indexGet(existing);
                }
                topic = topics.getTopic(topicId);
                branchMappingsForSessionPath = branchMappings.forSessionPath(path);
            }
        }

        void evaluate(SubscriberMultiplexerState subscriber) {
            // The supplier returns the evaluator's entry, so new subscriptions go into it even
            // before it is inserted into sessionPaths.
            processSessionPathSubscription(
                branchMappingsForSessionPath.targetFor(subscriber.getInternalClient()),
                sessionPath,
                () -> sessionPath,
                topic,
                subscriber.getIdentity(),
                subscriber);
        }

        void close() {
            if (sessionPath != null) {
                // A newly created entry is inserted at the saved index only if it gained
                // subscribers; an existing entry is removed if it lost them all.
                if (existing < 0) {
                    if (sessionPath.hasSubscribers()) {
                        sessionPaths.indexInsert(existing, sessionPath.getTopicId(), sessionPath);
                    }
                }
                else if (!sessionPath.hasSubscribers()) {
                    sessionPaths.remove(sessionPath.getTopicId());
                }
            }
        }

    }

}
