package com.dortaria.diffusion.multiplexer.server;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.carrotsearch.hppc.procedures.IntObjectProcedure;
import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.ClientSession;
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
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.ServerServices;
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
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageFormat;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSource;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSourceImpl;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.replication.topic.streams.TopicAddedWithValue;
import com.dortaria.diffusion.replication.topic.streams.TopicRemoved;
import com.dortaria.diffusion.reports.RecordReport;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.IdentifiedTopicNode;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicNode;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.TopicTreeNode;
import com.dortaria.diffusion.topics.collections.HierarchyIndexView;
import com.dortaria.diffusion.topics.collections.PathFilter;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selections.SelectionCache;
import com.dortaria.diffusion.topics.selections.SelectionIndex;
import com.dortaria.diffusion.topics.selections.TopicPathSelectionCache;
import com.dortaria.diffusion.topics.selections.TopicSelections;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * {@link ServerMultiplexerState} implementation.
 *
 */
@NotThreadSafe
@MultiplexerOnly
class ServerMultiplexerStateImpl
extends MultiplexerStateImpl
implements ServerMultiplexerState {

    private static final BitSet EMPTY_BITSET = new BitSet();

    // Bypasses selection caching.
    @SuppressWarnings("boxing")
    private static final boolean TOPIC_SELECTION_CACHING_DISABLED =
            ConfigurationUtils.getBooleanSystemProperty(
                    "diffusion.disable_selection_caching");

    private static final Logger LOG =
        I18nLogger.getLogger(ServerMultiplexerStateImpl.class);

    /**
     * The number of client unregistrations over which to batch the removal
     * of the subscriber bitsets from the TopicMap.
     */
    private static final int FLUSH_UNREGISTRATIONS_THRESHOLD =
            ConfigurationUtils.getIntegerSystemProperty(
                    "diffusion.flush_unregistrations_threshold",
                    1024);

    private static final int WRITE_THRESHOLD_BYTES =
            ConfigurationUtils.getIntegerSystemProperty(
                    "diffusion.write.threshold",
                    0);

    private static final int WRITE_MAXIMUM_DELAY_MS =
            ConfigurationUtils.getIntegerSystemProperty(
                    "diffusion.write.maximum_delay",
                    0);

    private static final ImmutableEnumSet<PathPermission>
        READ_TOPIC_PERMISSIONS = ImmutableEnumSet.of(PathPermission.READ_TOPIC);

    private final TopicNotificationSelections notificationSelections =
        new MultiplexerTopicNotificationSelections();

    private final MultiplexerTopicMap topics =
        new MultiplexerTopicMap();

    private final SelectionIndex selectionIndex = new SelectionIndex();

    private int clientCountPlain = 0;

    private final AtomicInteger clientCount = new AtomicInteger(0);

    /**
     * Provides access to the authorisation store.
     */
    private final Authorisation authorisation;

    /**
     * Cache path -> subscription filter lookups
     */
    private final SelectionCache topicPathSelectionCache;

    /**
     * To ensure we have only one TopicSelections instance for every unique
     * selection configuration this weak intern cache is consulted whenever
     * a Diffusion Topic Selector subscription or other selection becomes
     * new or changes the configuration of selections.
     */
    private final InternSet<TopicSelections> internedTopicSelections =
            new WeakInternSet<>();

    /**
     * BitSet used to batch unregistrations, for two purposes:
     * <ol>
     * <li> To act as a gate to suppress unnecessary unsubscription behaviour
     default for unregistered clients. For instance, when a client gives up on
     the multiplexer connection it needs to go through its own unsubscription
     protocols, which are unnecessary if the default unsubscription behaviour
     had already been applied. For this reason the client's identity is set
     in the bitset when it is relinquished.</li>
     * <li> It stores multiple recent unregistrations, so that the removal
     of the associated session data can be batched. This is faster than
     removing it one by one.</li>
     * </ol>
     */
    private final BitSet unregistrationBatch = new BitSet();

    /**
     * BitSet used to keep track of which registered clients are represent
     * remote Diffusion servers.
     */
    private final BitSet remoteServerClients = new BitSet();

    /**
     * BitSet used to avoid memory allocation for operations that
     * deal with bitsets. This is unsafe in general but is safe to
     * use in individual method calls so long as the method does not
     * call other logic that also uses the temporaryBitSet.
     */
    private final BitSet temporaryBitSet = new BitSet();

    /**
     * Service reference for notifying subscription of {@link TopicSelector}
     * receivers.
     */
    private final OneWayServiceLocator.OneWayServiceReferenceFactory<TopicSpecificationInfo>
        notifySubscriptionReferenceFactory;

    /**
     * Service reference for notifying unsubscription of {@link TopicSelector}
     * receivers.
     */
    private final OneWayServiceLocator.OneWayServiceReferenceFactory<UnsubscriptionNotification>
        notifyUnsubscriptionReferenceFactory;

    /**
     * Service reference for notifying listeners of topic notification i.e.
     * topic notification selections subscribed using the Diffusion Topic
     * Selector API.
     */
    private final OneWayServiceLocator.OneWayServiceReferenceFactory<TopicNotificationEvent>
        topicNotificationEventReferenceFactory;

    /**
     * Service reference for notifying listeners of descendent topic
     * notification i.e. topic notification selections subscribed using the
     * Diffusion Topic Selector API.
     */
    private final OneWayServiceLocator.OneWayServiceReferenceFactory<TopicDescendantEvent>
        topicDescendantEventReferenceFactory;

    /**
     * Multiplexer replication streams, that are used to supply information
     * to clients to replicate the content of this multiplexer.
     */
    private final IntObjectMap<MultiplexerReplicationStream>
        replicationStreams = HPPCFactory.createIntObjectMap();

    /**
     * Keeps track of the multiplexer partitioning information. Updated by the
     * streams that carry topic tree and messaging data from the replication
     * roots to the multiplexer.
     */
    private final ExpandableArray<PartitionEvent> ownedPartitions =
        new ExpandableArray<>();

    /**
     * Filters that must be applied incoming subscription requests before
     * subscription is honoured.
     */
    private final SubscriptionFilters subscriptionFilters;

    /**
     * The threshold value from which a client should be considered for
     * write coalescing. This value is initially set from the
     * {@code diffusion.write.threshold} system property.
     */
    private final int writeThresholdBytes;

    /**
     * The maximum delay value which a client should be subject to
     * when delayed for write coalescing. This is initially set from
     * the {@code diffusion.write.maximum_delay} system property
     */
    private final int writeMaximumDelayMS;

    /**
     * The timer wheel that handles timely release of delayed clients.
     */
    private final ClientTimerWheel writeCoalescingTimer;

    /**
     * Callback for release of the client from the timer wheel.
     */
    private final ClientTimerWheel.ExpiryCallback<MultiplexerClientState>
    reallyQueueForProcessing =
        (identity, client) -> super.queueForProcessing(client);

    /**
     * The multiplexer's custom objects.
     */
    private final SerialisedObjectContainer serialisedObjects =
        new SerialisedObjectContainer();

    private final RemoteTopicRemovalVetoCache topicRemovalVetoCache =
            new RemoteTopicRemovalVetoCache();

    /**
     * Generator for compressed forms of topic messages that have not
     * specifically been compressed by the source.
     */
    private final ZLibMessageFormat zlibMessageFormat =
            new ZLibMessageFormat();

    /**
     * Access to branch mappings for mapping from session paths to single topics.
     */
    private final BranchMappingQuery branchMappings;

    /**
     * Read-only access to the topic tree for traversal of topic paths.
     */
    private final TopicTree topicTree;

    /**
     * Report generator to use when failures are detected.
     */
    private final MultiplexerDiagnostics diagnosticReporter;

    /**
     * Topic Id to linked subscriptions that have been added
     */
    private final IntObjectMap<SessionPath> sessionPaths = HPPCFactory.createIntObjectMap();

    /**
     * Basic partitioning details.
     */
    private final TopicPartitioning topicPartitioning;

    /**
     * Constructor.
     *
     * @param multiplexerName - for diagnostics
     * @param recorder - performance monitoring
     * @param authorisation - for checking topic permissions
     * @param serviceLocator - access to source communication services
     * @param subscriptionFilters
     * @param branchMappings access to Diffusion Topic Selector mappings query time info
     * @param topicTree - read-only access for internal traversal
     * @param diagnosticReporter access to diagnostics for failure handling
     * @param topicPartitioning basic partitioning details
     */
    ServerMultiplexerStateImpl(
            String multiplexerName,
            MultiplexerRecorder recorder,
            Authorisation authorisation,
            OneWayServiceLocator serviceLocator,
            SubscriptionFilters subscriptionFilters,
            BranchMappingQuery branchMappings,
            TopicTree topicTree,
            MultiplexerDiagnostics diagnosticReporter,
            TopicPartitioning topicPartitioning) {
        this
        (multiplexerName,
         recorder,
         authorisation,
         serviceLocator,
         TOPIC_SELECTION_CACHING_DISABLED
             ? SelectionCache.NO_CACHE
             : new TopicPathSelectionCache(),
         subscriptionFilters,
         branchMappings,
         topicTree,
         diagnosticReporter,
         topicPartitioning,
         WRITE_THRESHOLD_BYTES,
         WRITE_MAXIMUM_DELAY_MS);
    }

    /**
     * Constructor.
     *
     * @param multiplexerName - for diagnostics
     * @param recorder - performance monitoring
     * @param authorisation - for checking topic permissions
     * @param serviceLocator - access to source communication services
     * @param selectionCache cache for path -> subscription filter lookups
     * @param subscriptionFilters
     * @param branchMappings access to Diffusion Topic Selector mappings
     *        query time info
     * @param topicTree - read-only access for internal traversal
     * @param diagnosticReporter access to diagnostics for failure handling
     * @param topicPartitioning basic partitioning details
     * @param writeThresholdBytes the threshold value from which a client
     *        should be considered for write coalescing.
     * @param writeMaximumDelayMS the maximum delay value for coalesce write. A
     *        value of {@code 0} will disable write coalescing.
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
            TopicPartitioning topicPartitioning,
            int writeThresholdBytes,
            int writeMaximumDelayMS) {
        super(multiplexerName, recorder);
        this.authorisation = authorisation;
        this.topicPathSelectionCache = selectionCache;
        this.subscriptionFilters = subscriptionFilters;
        this.branchMappings = branchMappings;
        this.topicTree = topicTree;
        this.diagnosticReporter = diagnosticReporter;
        this.topicPartitioning = topicPartitioning;
        this.writeThresholdBytes = writeThresholdBytes;
        this.writeMaximumDelayMS = writeMaximumDelayMS;

        // Without a positive maximum delay no real timer wheel is built, and queueForProcessing
        // never delays.
        if (writeMaximumDelayMS > 0) {
            writeCoalescingTimer =
                    new ClientTimerWheel(writeMaximumDelayMS, 0);
        } else {
            writeCoalescingTimer = ClientTimerWheel.EMPTY;
        }

        this.notifySubscriptionReferenceFactory =
                serviceLocator.obtainOneWayService(
                        CommonServices.NOTIFY_SUBSCRIPTION,
                        SingletonMessageCache::new);

        this.notifyUnsubscriptionReferenceFactory =
                serviceLocator.obtainOneWayService(
                        CommonServices.NOTIFY_UNSUBSCRIPTION,
                        SingletonMessageCache::new);

        this.topicNotificationEventReferenceFactory =
                serviceLocator.obtainOneWayService(
                        CommonServices.TOPIC_NOTIFICATION_EVENTS);

        this.topicDescendantEventReferenceFactory =
                serviceLocator.obtainOneWayService(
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

    @Override
    public void addTopic(
            Topic topic,
            TopicMetrics metrics,
            List<String> parentPaths,
            Replicate replicate) {
        final MultiplexerSourceTopic mt = topics.add(
                topic,
                metrics,
                peakClientCount());
        // The origin flag must be set before needsReplication checks it.
        setOrigin(mt, replicate);

        if (needsReplication(mt)) {
            forEachReplicationStream(topicAddWithValueReplicator(mt));
        }

        onTopicAdded(topic, parentPaths, mt);
    }

    @Override
    public void addTopic(
            Topic topic,
            TopicMetrics metrics,
            List<String> parentPaths,
            Replicate replicate,
            LoadMessageFactory loadMessageFactory) {
        final MultiplexerSourceTopic mt = topics.add(
                topic,
                metrics,
                peakClientCount());
        // Load messages are set before the add is replicated, so topicAddWithValueReplicator sends
        // this value.
        mt.setLoadMessages(loadMessageFactory.apply(mt));
        setOrigin(mt, replicate);

        if (needsReplication(mt)) {
            forEachReplicationStream(topicAddWithValueReplicator(mt));
        }

        onTopicAdded(topic, parentPaths, mt);
    }

    /**
     * Sets the origin flag in accordance with the replication enum.
     * @param mt topic to be modified
     * @param replicate partitioning replication status
     */
    private static void setOrigin(MultiplexerSourceTopic mt, Replicate replicate) {
        switch (replicate) {
        case ORIGIN:
            mt.setOrigin(true);
            break;
        case RECOVERING:
        case REPLICA:
            mt.setOrigin(false);
            break;
        // Any other Replicate value leaves the origin flag as it was.
        default:
            break;
        }
    }

    /**
     * Common behaviour when a topic is added.
     *
     * @param topic
     * @param parentPaths
     * @param mt
     */
    private void onTopicAdded(
            Topic topic,
            List<String> parentPaths,
            MultiplexerTopic mt) {
        if (!topic.isPotentialSessionPath()) {
            evaluateSelections(mt);
        }
        dispatchTopicNotificationEvent(
                topic,
                parentPaths,
                TopicNotifications.TopicNotificationListener.NotificationType.ADDED);
    }

    @Override
    public void addReferenceTopic(
            Topic reference,
            Topic source,
            TopicMetrics metrics,
            List<String> parentPaths) {
        final MultiplexerTopic mt = topics.addReference(
                reference,
                source,
                metrics,
                peakClientCount());
        onTopicAdded(reference, parentPaths, mt);
    }

    @Override
    public void addDerivedTopic(
            Topic reference,
            TopicRemovalMonitor subscriberCounter,
            TopicMetrics metrics,
            List<String> parentPaths,
            LoadMessageFactory loadMessageFactory) {
        final MultiplexerSourceTopic mt = topics.addDerived(
                reference,
                subscriberCounter,
                metrics,
                peakClientCount());
        mt.setLoadMessages(loadMessageFactory.apply(mt));
        onTopicAdded(reference, parentPaths, mt);
    }

    private void evaluateSelections(final MultiplexerTopic multiplexerTopic) {
        // Evaluate subscription to this topic from sessions with active
        // selections.
        final SubscriptionFilter filter =
                getSubscriptionFilters().getSelectedSubscriptionFilter();

        // The selection cache is reset before each evaluation so that results from earlier
        // evaluations are not reused.
        topicPathSelectionCache.reset();
        final BitSet sessions =
                sessionsThatMightSelect(multiplexerTopic.getPath());
        forEachSubscriberMutatingSubscribers(
                sessions,
                subscriber -> {
                    // If the subscription filter takes over the subscription,
                    // it completes it later; otherwise complete it now.
                    if (!filter.subscribe(
                            this,
                            subscriber,
                            multiplexerTopic,
                            topicPathSelectionCache)) {
                        final int identity = subscriber.getIdentity();
                        assert identity >= 0;
                        completeSubscription(identity, subscriber, multiplexerTopic);
                    }
                });

        // Identities left set were not subscribers and have already been reported and unregistered
        // by forEachSubscriberMutatingSubscribers.
        if (!sessions.isEmpty()) {
            String message = "Invalid state for session IDs " + sessions
                    + " when evaluating selections for path "
                    + multiplexerTopic
                    + ". Selection index: " + selectionIndex;
            LOG.error("UNEXPECTED_ERROR", message);
        }
    }

    /**
     * @param path - the path to query
     * @return the cleared temporary bitset.
     */
    private BitSet sessionsThatMightSelect(String path) {
        // The result is the shared temporaryBitSet. Callers must finish with it before any other
        // method that calls clearedTemporaryBitSet().
        final BitSet result = selectionIndex.query(path, clearedTemporaryBitSet());

        // ignore clients that are not yet unregistered
        result.andNot(unregistrationBatch);

        return result;
    }

    /**
     * Resets the temporary bitset to empty.
     * @return the cleared bitset.
     */
    private BitSet clearedTemporaryBitSet() {
        temporaryBitSet.clear();
        return temporaryBitSet;
    }

    @Override
    public void prepareRemoval(BasicTopic topic) {
        topics.prepareRemoval(topic);
    }

    @Override
    public void removeTopic(
            Topic topic,
            List<String> parentPaths) {
        final MultiplexerTopic removed = topics.remove(topic);

        // An unknown topic is ignored, and in that case no REMOVED notification is sent.
        if (removed == null) {
            return;
        }

        final int topicId = removed.getTopicId();

        // remove from the veto cache
        topicRemovalVetoCache.topicRemoved(topicId);

        if (removed instanceof MultiplexerSourceTopic &&
                needsReplication((MultiplexerSourceTopic) removed)) {
            final TopicRemoved notification = new TopicRemoved(topicId);
            final InternalTopicSpecification.TopicPriority priority =
                    removed.getTopicSpecification().getTopicPriority();
            forEachReplicationStream(
                    stream -> stream.onTopicRemoved(
                            ServerMultiplexerStateImpl.this,
                            notification,
                            priority));
        }

        // Each subscriber is told with reason REMOVAL. The return value of onUnsubscribe tells
        // whether the removal counts toward the subscription statistics.
        removed.onRemovedTopic(this::onUnsubscribe);

        dispatchTopicNotificationEvent(
                removed.getTopic(),
                parentPaths,
                TopicNotifications.TopicNotificationListener.NotificationType.REMOVED);
    }

    @Override
    public void evaluateSessionPathSelections(
            int topicId,
            final String path) {
        topicPathSelectionCache.reset();
        final BitSet candidates = sessionsThatMightSelect(path);
        final SessionPathSubscriptionEvaluator evaluator =
            new SessionPathSubscriptionEvaluator();
        forEachSubscriberMutatingSubscribers(
                candidates,
                subscriber -> {
                    // Only subscribers whose selections actually match the path trigger the
                    // evaluator, so a path that nobody selects creates no SessionPath.
                    if (subscriber.selects(path, topicPathSelectionCache)) {
                        evaluator.initialise(topicId, path);
                        evaluator.evaluate(subscriber);
                    }
                });
        evaluator.close();
    }

    private int peakClientCount() {
        // This is the number of identities from 0 through the peak id. For example, a peak id of 9
        // gives 10.
        return getPeakClientId() + 1;
    }

    /**
     * Unsubscribes the specified client from the session path.
     *
     * @param sessionPath
     * @param subscriberId
     * @param subscriber
     * @param reason
     * @return true if the client was unsubscribed from the session path
     */
    private boolean unsubscribeFromSessionPathAndNotify(
            SessionPath sessionPath,
            int subscriberId,
            SubscriberMultiplexerState subscriber,
            Topics.UnsubscribeReason reason) {

        if (sessionPath == null) {
            return false; // no session path
        }

        final SessionPathSubscriptions unsubscribed =
            sessionPath.clearSubscription(subscriberId);

        if (unsubscribed == null) {
            return false;
        }

        // The condition being handled is an automatic outcome of the topic
        // selector so for these reasons it is not included in the
        // subscription statistics
        if (!subscriber.isRemoteServerClient()) {
            unsubscribed.getTarget().decrementSubscriptionStatistics(
                    subscriberId);
        }

        subscriber.onUnsubscribe(this, unsubscribed, reason);

        return true;
    }

    private void unsubscribeFromSessionPathOrTopic(
            SessionPath sessionPath,
            MultiplexerTopic topic,
            int subscriberId,
            SubscriberMultiplexerState subscriber,
            Topics.UnsubscribeReason reason) {
        if (!unsubscribeFromSessionPathAndNotify(sessionPath, subscriberId, subscriber, reason)) {
            if (topic != null) {
                unsubscribeAndNotify(subscriberId, subscriber, topic, reason);
            }
        }
    }

    /**
     * Subscribes the client to the topic to which the session path
     * may be mapped.
     *
     * @param sessionPath
     * @param target
     * @param subscriberId
     * @param subscriber
     */
    private void subscribeSessionPathSubscriptionIndirectMapping(
            SessionPath sessionPath,
            MultiplexerTopic target,
            int subscriberId,
            SubscriberMultiplexerState subscriber) {

        // A null target means there is no mapped topic, so no subscription is made.
        if (target == null) {
            return;
        } else if (
                getSubscriptionFilters()
                .getTopicTypeFilter()
                .subscribe(
                        this,
                        subscriber,
                        target,
                        SelectionCache.NO_CACHE)) {
            // the topic type filter takes care of the subscription
        } else if (!canReadTopic(subscriber.getInternalClient(), sessionPath.getPath())) {
            // The read check is made against the session path, not the target topic's own path.
            return; // no permissions for session path; silently fail
        } else {
            final SessionPathSubscriptions subscriptions =
                    sessionPath.addSubscription(
                        subscriberId,
                        target,
                        peakClientCount());

            // The condition being handled is an automatic outcome of the topic
            // selector so for these reasons it is not included in the
            // subscription statistics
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
     * Adds or updates a session path subscription, subject to any filters,
     * as a result of branch mapping resolution.
     *
     * @param targetTopic mapping resolution for session path
     * @param existingSessionPath the session path subscriptions where it exists
     * @param ensureSessionPath function to get or create the relevant session subscriptions
     * @param maskedTopic the topic at the session path itself, if any
     * @param subscriberId the subscriber identity
     * @param subscriber client to subscribe
     */
    private void processSessionPathSubscription(
            final Topic targetTopic,
            final SessionPath existingSessionPath,
            final Supplier<SessionPath> ensureSessionPath,
            final MultiplexerTopic maskedTopic,
            final int subscriberId,
            final SubscriberMultiplexerState subscriber) {
        processSessionPathSubscription(targetTopic, existingSessionPath,
            ensureSessionPath, maskedTopic, subscriberId, subscriber,
            ignore -> {});
    }

    /**
     * Adds or updates a session path subscription, subject to any filters,
     * as a result of branch mapping resolution.
     *
     * @param targetTopic mapping resolution for session path
     * @param existingSessionPath the session path subscriptions where it exists
     * @param ensureSessionPath function to get or create the relevant session subscriptions
     * @param maskedTopic the topic at the session path itself, if any
     * @param subscriberId the subscriber identity
     * @param subscriber client to subscribe
     * @param onHasSubscription action when subscription already exists
     */
    private void processSessionPathSubscription(
            final Topic targetTopic,
            final SessionPath existingSessionPath,
            final Supplier<SessionPath> ensureSessionPath,
            final MultiplexerTopic maskedTopic,
            final int subscriberId,
            final SubscriberMultiplexerState subscriber,
            final Consumer<MultiplexerTopic> onHasSubscription) {
        // There are four outcomes. If there is no mapping target, the session path or direct
        // subscription is dropped. If the target is the masked topic itself, the subscription
        // moves to a direct subscription. If the existing session path already maps to the target,
        // onHasSubscription runs. Otherwise the old subscription is dropped and a new session path
        // subscription is made.
        final MultiplexerTopic target =
            targetTopic != null ? getMultiplexerTopic(targetTopic) : null;
        if (target == null) {
            unsubscribeFromSessionPathOrTopic(
                existingSessionPath, maskedTopic, subscriberId, subscriber,
                Topics.UnsubscribeReason.BRANCH_MAPPINGS);
        } else if (target == maskedTopic) {
            /* No longer an independent session path, support that purely by the
             * secondary access to the existing subscription through the masking
             * topic - shift from one to the other.
             */
            unsubscribeFromSessionPathAndNotify(existingSessionPath,
                subscriberId, subscriber,
                Topics.UnsubscribeReason.BRANCH_MAPPINGS);

            if (target.hasSubscriber(subscriberId)) {
                onHasSubscription.accept(target);
            } else {
                if (getSubscriptionFilters().getSubscriptionFilter().subscribe(
                    this, subscriber, target, SelectionCache.NO_CACHE)) {
                    // the subscription filter takes care of this
                } else {
                    completeSubscription(subscriberId, subscriber, target);
                }
            }
        } else if (existingSessionPath != null &&
            existingSessionPath.hasSubscription(subscriberId, target)) {
            onHasSubscription.accept(target);
        } else {
            unsubscribeFromSessionPathOrTopic(
                existingSessionPath, maskedTopic, subscriberId, subscriber,
                Topics.UnsubscribeReason.BRANCH_MAPPINGS);

            subscribeSessionPathSubscriptionIndirectMapping(
                ensureSessionPath.get(), target, subscriberId, subscriber);
        }
    }

    /**
     * Creates or adds subscription to the overhead session path tracking subscriptions.
     * @param subscriberId
     * @param subscriber
     * @param node
     * @param topic
     */
    private void addSessionPathSubscription(
            int subscriberId,
            SubscriberMultiplexerState subscriber,
            final IdentifiedTopicNode node,
            MultiplexerTopic topic) {
        final String path = node.getPath();
        final int topicId = node.getTopicId();
        final int existingIndex = this.sessionPaths.indexOf(topicId);
        final SessionPath existing =
            existingIndex >= 0 ? sessionPaths.indexGet(existingIndex) : null;
        processSessionPathSubscription(
                branchMappings.targetFor(path, subscriber.getInternalClient()),
                existing,
                () -> ensureSessionPath(existingIndex, existing, topicId, path),
                topic,
                subscriberId,
                subscriber);
        // A session path left without subscribers is dropped, so empty entries do not stay in
        // sessionPaths. A path created by ensureSessionPath in this call is not removed here.
        if (existing != null && !existing.hasSubscribers()) {
            this.sessionPaths.remove(topicId);
        }
    }

    private SessionPath ensureSessionPath(
        int existingIndex, final SessionPath existing, final int topicId,
        final String path) {
        if (existing != null) {
            return existing;
        }
        final SessionPath sessionPath =
            new SessionPath(topicId, path, peakClientCount());
        // existingIndex is the negative slot returned by indexOf when the key is absent, which
        // HPPC's indexInsert expects.
        this.sessionPaths.indexInsert(existingIndex, topicId, sessionPath);
        return sessionPath;
    }

    /**
     * Tries removing session path subscription by topic id.
     * @param topicId
     * @param subscriberId
     * @param subscriber
     * @param reason
     * @return true if the removal concluded without further action, false to allow normal removal.
     */
    private boolean removeSessionPathSubscription(
            final int topicId,
            final int subscriberId,
            final SubscriberMultiplexerState subscriber,
            Topics.UnsubscribeReason reason) {
        final SessionPath sessionPath = sessionPaths.get(topicId);
        if (unsubscribeFromSessionPathAndNotify(
                sessionPath,
                subscriberId,
                subscriber,
                reason)) {
            // When true is returned, the session path handled the removal, and removeSubscription
            // must not also unsubscribe from the topic directly.
            if (!sessionPath.hasSubscribers()) {
                sessionPaths.remove(topicId);
            }
            return true;
        }
        return false;
    }

    @Override
    public void enableReplication(Topic topic) {
        final MultiplexerSourceTopic mt = topics.getSourceTopic(topic);
        mt.setOrigin(true);
        // Only the topic definition goes to replicas here, without a value. Use
        // enableReplicationAndSendValue to include the value.
        topics.discardIncompleteRemoval(mt);
        if (!replicationStreams.isEmpty()) {
            forEachReplicationStream(topicAddReplicator(mt));
        }
    }

    @Override
    public void enableReplicationAndSendValue(Topic topic) {
        final MultiplexerSourceTopic mt = topics.getSourceTopic(topic);
        mt.setOrigin(true);
        if (!replicationStreams.isEmpty()) {
            forEachReplicationStream(topicAddWithValueReplicator(mt));
        }
    }

    @Override
    public void disableReplication(Topic topic) {
        final MultiplexerSourceTopic mt = topics.getSourceTopic(topic);
        mt.setOrigin(false);
        topics.discardIncompleteRemoval(mt);
    }

    /**
     * Given the notification type for a topic, get the notification type to
     * be used for descendant topics that are no longer represented because a
     * branch mapping in effect causes them to be elided from the canonical
     * structure.
     *
     * @param type - NotificationType for the base topic
     * @return the type of notification to use for the descendant topics
     */
    private static TopicNotifications.TopicNotificationListener.NotificationType getNotificationTypeForElidedDescendants(
            TopicNotifications.TopicNotificationListener.NotificationType type) {
        switch (type) {
        case ADDED:
            return TopicNotifications.TopicNotificationListener.NotificationType.DESELECTED;
        case REMOVED:
            return TopicNotifications.TopicNotificationListener.NotificationType.SELECTED;
        default:
            // Only ADDED and REMOVED have an elided-descendant counterpart. Any other type is a
            // programming error.
            throw new AssertionError(
                    "Unexpected NotificationType for descendant event: " + type);

        }
    }

    /**
     * Applies relevant notifications to subscribed client for topic events.
     * @param topic - the affected topic
     * @param parentPaths - the path of parent topics for the new topic
     * @param type - of event
     */
    private void dispatchTopicNotificationEvent(
            final Topic topic,
            final List<String> parentPaths,
            final TopicNotifications.TopicNotificationListener.NotificationType type) {

        if (notificationSelections.hasSelections()) {
            notificationSelections.walkSelections((subscriber, cid, snapshot) -> {

                final SubscriberMultiplexerState client = getSubscriber(subscriber);

                if (snapshot.selects(topic.getPath(), SelectionCache.NO_CACHE)) {
                    client.onTopicNotificationEvent(
                            ServerMultiplexerStateImpl.this, cid,
                            topic, type);
                } else {
                    // The selection does not match the topic itself, so look for a selected
                    // ancestor path. A descendant event is sent only if no other Topic lies
                    // between this topic and that ancestor. If one does, the event was reported
                    // against that topic instead.
                    pathscan: for (final String path : parentPaths) {
                        // skip parent paths that the selection does not match
                        if (!snapshot.selects(path, SelectionCache.NO_CACHE)) {
                            continue;
                        }
                        // Check that there is no other topic between this one and the
                        // notification that the client subscribed to, in which case
                        // the notification was fired against that topic.
                        // We use the notification-specific deselected event so
                        // that the source selection can be reported - if the source
                        // is not a topic, then issue a deselect descendant as the
                        // client has no way of working out the new selection for
                        // remaining child topics
                        for (TopicTreeNode parent = topic.getParent();
                                parent instanceof TopicNode &&
                                !path.equals(((TopicNode)parent).getPath());
                                parent = parent.getParent()) {
                           if (parent instanceof Topic) {
                               break pathscan;
                           }
                        }

                        client.onTopicDescendantEvent(
                                ServerMultiplexerStateImpl.this,
                                cid,
                                topic,
                                type);

                        // Every Topic below the changed topic gets the inverted type, because a
                        // branch mapping elides it from the canonical structure. ADDED becomes
                        // DESELECTED and REMOVED becomes SELECTED.
                        topic.visitDescendants(
                                Topic.class,
                                (node, level) -> {
                                    client.onTopicDescendantEvent(
                                            ServerMultiplexerStateImpl.this,
                                            cid,
                                            node,
                                            getNotificationTypeForElidedDescendants(type));
                                    return false;
                                });
                        // At most one descendant notification set is sent per selection, for the
                        // first matching parent path.
                        break pathscan;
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
    public boolean topicNotificationsSelectPath(
            SubscriberMultiplexerState client,
            ConversationId cid,
            String path) {
        return this.notificationSelections
            .selectsPath(client, cid, path, SelectionCache.NO_CACHE);
    }

    @Override
    public int register(MultiplexerClientState client) {
        // Pending unregistrations are only flushed here once more than
        // FLUSH_UNREGISTRATIONS_THRESHOLD (1024 by default) are waiting. For example, 1025 pending
        // triggers a flush, while 1024 does not.
        flushUnregistrations(FLUSH_UNREGISTRATIONS_THRESHOLD);
        // clientCountPlain is only changed on the multiplexer thread. lazySet publishes the new
        // value to threads that read getClientCount().
        clientCount.lazySet(++clientCountPlain);
        int identity = super.register(client);
        if (client instanceof SubscriberMultiplexerState &&
                ((SubscriberMultiplexerState) client).isRemoteServerClient()) {
            remoteServerClients.set(identity);
        }
        return identity;
    }

    @Override
    public void unregister(int identity) {
        // Removal is deferred. Setting the bit makes sessionsThatMightSelect and
        // remoteServerSubscriptions ignore this identity until flushUnregistrations removes its
        // data.
        this.unregistrationBatch.set(identity);
    }

    void flushUnregistrations() {
        // A threshold of 0 flushes whenever at least one unregistration is pending.
        flushUnregistrations(0);
    }

    /**
     * @return true if there are unregistrations that have not been flushed
     */
    boolean hasUnflushedUnregistrations() {
        return !unregistrationBatch.isEmpty();
    }

    private void flushUnregistrations(int threshold) {
        final int cardinality = unregistrationBatch.cardinality();

        if (cardinality > threshold) {
            LOG.trace("flushUnregistrations: cardinality={}", cardinality);

            // remove the identities from the subscriber sets
            selectionIndex.removeAll(unregistrationBatch);
            // Subscribers are removed from topics and session paths before super.unregister.
            // onSubscriberRemoved calls getSubscriber, which expects the client to still be
            // registered.
            topics.removeSubscribers(
                    unregistrationBatch,
                    clearedTemporaryBitSet(),
                    this::onSubscriberRemoved);
            sessionPaths.removeAll((topicId, sp) ->
                sp.removeSubscribers(
                        unregistrationBatch,
                        temporaryBitSet,
                        this::onSubscriberRemoved));

            // update the count
            this.clientCountPlain -= cardinality;
            this.clientCount.lazySet(clientCountPlain);

            // Per-identity cleanup runs after the bulk removals. super.unregister is called last
            // for each identity, so the client can still be looked up during the earlier steps.
            UnsafeBitSetAccess.forEach(unregistrationBatch, identity -> {
                notificationSelections.removeSubscriber(identity);
                replicationStreams.remove(identity);
                super.unregister(identity);
            });

            topicRemovalVetoCache.sessionsClosed(unregistrationBatch);

            remoteServerClients.andNot(unregistrationBatch);

            // clear down the batch for reuse
            unregistrationBatch.clear();
            LOG.trace("end flushUnregistrations");
        }
    }

    @Override
    public MultiplexerTopic getMultiplexerTopic(Topic topic) {
        return topics.getTopic(topic.getTopicId());
    }

    @Override
    public void addSubscription(
            SubscriberMultiplexerState subscriber,
            IdentifiedTopicNode node) {
        // ignore subscriptions that cannot exist in a multiplexer
        final int identity = subscriber.getIdentity();
        // A negative identity means the session is no longer registered, so no subscription is
        // made.
        if (identity < 0) {
            return;
        }

        final MultiplexerTopic mt = topics.getTopic(node.getTopicId());

        // A potential session path is handled even when there is no multiplexer topic at that id,
        // because the branch mapping may target another topic.
        if (node.isPotentialSessionPath()) {
            addSessionPathSubscription(identity, subscriber, node, mt);
        } else if (mt == null) {
            return; // no such topic
        } else if (
            getSubscriptionFilters()
            .getSubscriptionFilter()
            .subscribe(
                    this,
                    subscriber,
                    mt,
                    SelectionCache.NO_CACHE)) {
            // The subscription filter has taken over the subscription and
            // completes it if it determines that to be legitimate.
        } else {
            completeSubscription(identity, subscriber, mt);
        }
    }

    private void completeSubscription(
            int subscriberIdentity,
            SubscriberMultiplexerState client,
            MultiplexerTopic multiplexerTopic) {
        // The topic map is notified before the subscriber bit is set. After unsubscribing, it is
        // notified after the bit is cleared.
        topics.onBeforeDirectSubscription(multiplexerTopic);
        multiplexerTopic.addSubscription(subscriberIdentity);

        // The condition being handled is an automatic outcome of the topic
        // selector so for these reasons it is not included in the subscription
        // statistics
        if (!client.isRemoteServerClient()) {
            multiplexerTopic.incrementSubscriptionStatistics(subscriberIdentity);
        }

        client.onSubscribe(
                this,
                multiplexerTopic,
                multiplexerTopic.getTopicSpecification(),
                multiplexerTopic.getLoadMessages());
    }

    @Override
    public void removeSubscription(
            SubscriberMultiplexerState client,
            IdentifiedTopicNode node,
            Topics.UnsubscribeReason reason) {
        // check the removal is applicable to the multiplexer
        final int identity = client.getIdentity();
        if (identity < 0) {
            return;
        }

        final int topicId = node.getTopicId();
        if (node.isPotentialSessionPath() &&
            removeSessionPathSubscription(topicId, identity, client, reason)) {
            return;
        }

        final MultiplexerTopic mt = this.topics.getTopic(topicId);
        if (mt == null) {
            return;
        }

        unsubscribeAndNotify(identity, client, mt, reason);
    }

    private void unsubscribeAndNotify(
        int subscriberId, SubscriberMultiplexerState subscriber,
        MultiplexerTopic multiplexerTopic, Topics.UnsubscribeReason reason) {
        if (unsubscribe(subscriberId, subscriber, multiplexerTopic)) {
            subscriber.onUnsubscribe(
                this, multiplexerTopic, reason);
        }
    }

    @Override
    public boolean unsubscribe(
             SubscriberMultiplexerState subscriber,
             MessageMultiplexerTopic messageMultiplexerTopic) {

        if (messageMultiplexerTopic instanceof MultiplexerTopic) {
            // normal unsubscription
            MultiplexerTopic muxerTopic = (MultiplexerTopic) messageMultiplexerTopic;
            return unsubscribe(subscriber.getIdentity(), subscriber, muxerTopic);
        } else {
            // Any MessageMultiplexerTopic that is not a MultiplexerTopic must be a
            // SessionPathSubscriptions. Any other type fails the cast.
            return unsubscribe(
                            subscriber.getIdentity(), subscriber,
                            (SessionPathSubscriptions) messageMultiplexerTopic);
        }
    }

    private boolean unsubscribe(
            int subscriberId, SubscriberMultiplexerState subscriber,
            MultiplexerTopic multiplexerTopic) {
        // This returns false when the subscriber was not subscribed, so statistics and
        // notifications are not repeated.
        if (multiplexerTopic.clearSubscriptionIfSet(subscriberId)) {
            topics.onAfterDirectUnsubscription(multiplexerTopic);

            // The condition being handled is an automatic outcome of the topic
            // selector so for these reasons it is not included in the
            // subscription statistics
            if (!subscriber.isRemoteServerClient()) {
                multiplexerTopic.decrementSubscriptionStatistics(subscriberId);
            }

            return true;
        }
        return false;
    }

    private boolean unsubscribe(
            int subscriberId,
            SubscriberMultiplexerState subscriber,
            SessionPathSubscriptions sessionPathSubscriptions) {
        final SessionPath sessionPath = sessionPathSubscriptions.getSessionPath();
        final SessionPathSubscriptions unsubscribed =
            sessionPath.clearSubscription(subscriberId);
        if (unsubscribed == null) {
            return false;
        }

        // The condition being handled is an automatic outcome of the topic
        // selector so for these reasons it is not included in the
        // subscription statistics
        if (!subscriber.isRemoteServerClient()) {
            unsubscribed.getTarget().decrementSubscriptionStatistics(subscriberId);
        }

        if (sessionPath.isEmpty()) {
            sessionPaths.remove(sessionPath.getTopicId());
        }

        // clearSubscription must return the same subscriptions object that the subscriber held for
        // this session path.
        assert unsubscribed == sessionPathSubscriptions
            : unsubscribed + " != " + sessionPathSubscriptions;

        return true;
    }

    /**
     * Sends the message to all subscribers.
     * @param message
     * @param subscriptions
     */
    private void send(
            TopicMessageSource message,
            final Subscriptions subscriptions) {
        forEachSubscriber(
            subscriptions,
            subscriber -> subscriber.sendTopicMessage(this, message));
    }

    @Override
    public void publishValue(Topic topic, LoadMessageFactory loadMessageFactory) {
        final MultiplexerSourceTopic mt = topics.getSourceTopic(topic);
        final TopicLoadMessages loadMessages = loadMessageFactory.apply(mt);
        mt.setLoadMessages(loadMessages);

        // The message is only built when there is somewhere to send it, either to local
        // subscribers or to replicas.
        if (hasSubscribers(mt) || needsReplication(mt)) {
            publishValue(mt, topic, loadMessages.latestValue());
        }
    }

    @Override
    public void publishValueRemoveValue(Topic topic, IBytes value) {
        final MultiplexerSourceTopic mt = topics.getSourceTopic(topic);
        // The stored value is cleared, so subscribers who join later get no initial value, while
        // current subscribers still receive this value below.
        mt.setLoadMessages(TopicLoadMessages.NO_MESSAGES);

        if (hasSubscribers(mt) || needsReplication(mt)) {
            publishValue(mt, topic, new TopicLoadMessage(mt, value));
        }
    }

    @Override
    public void publishValueStateless(Topic topic, IBytes value) {
        final MultiplexerSourceTopic mt = topics.getSourceTopic(topic);

        if (hasSubscribers(mt) || needsReplication(mt)) {
            publishValue(mt, topic, new TopicLoadMessage(mt, value));
        }
    }

    /**
     * Publish a value given the relevant streams and topic.
     *
     * @param mt the multiplex topic to which to deliver
     * @param topic the diffusion topic containing details
     * @param message the value as a topic message
     */
    private void publishValue(
            MultiplexerSourceTopic mt,
            Topic topic,
            TopicMessageSource message) {
        if (needsReplication(mt)) {
            forEachReplicationStream(stream -> stream.onTopicUpdate(this, message));
        }

        if (hasSubscribers(mt)) {
            // A null loadMessages means conflating subscribers get no latest-value supplier.
            publishToSubscribers(mt, topic, message, null);
        }
    }

    @Override
    public void publishDelta(
            Topic topic,
            LoadMessageFactory loadMessageFactory,
            IBytes delta) {
        final MultiplexerSourceTopic mt = topics.getSourceTopic(topic);
        final TopicLoadMessages messageSource = loadMessageFactory.apply(mt);
        mt.setLoadMessages(messageSource);

        final boolean hasSubscribers = hasSubscribers(mt);
        final boolean needsReplication = needsReplication(mt);

        if (hasSubscribers || needsReplication) {
            // A single delta message is built and shared between the replication streams and the
            // subscribers.
            final TopicMessageSource message =
                TopicMessageSourceImpl.createDeltaMessageSource(mt, delta);
            if (needsReplication) {
                forEachReplicationStream(stream -> stream.onTopicUpdate(this, message));
            }

            if (hasSubscribers) {
                publishToSubscribers(mt, topic, message, messageSource);
            }
        }
    }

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
            publishToSubscribers(
                    mt,
                    topic,
                    TopicMessageSourceImpl.createDeltaMessageSource(mt, delta),
                    new TopicLoadMessage(mt, value));
        }
    }

    @Override
    public void republishValueToReplicas(Topic topic) {
        publishValueToReplicas(topic, MessageMultiplexerTopic::getLoadMessages);
    }

    @Override
    public void publishValueToReplicas(Topic topic, LoadMessageFactory loadMessageFactory) {
        if (!replicationStreams.isEmpty()) {
            final MultiplexerSourceTopic mt = topics.getSourceTopic(topic);
            assert mt.isOrigin() : topic;

            final TopicLoadMessages loadMessages = loadMessageFactory.apply(mt);
            final TopicMessageSource latestValue = loadMessages.latestValue();
            forEachReplicationStream(stream -> stream.onTopicUpdate(this, latestValue));
        }
    }

    @Override
    public void publishDeltaToSubscribersValueToReplicas(
            Topic topic,
            LoadMessageFactory loadMessageFactory,
            IBytes delta) {

        final MultiplexerSourceTopic mt = topics.getSourceTopic(topic);

        final TopicLoadMessages loadMessages = loadMessageFactory.apply(mt);
        mt.setLoadMessages(loadMessages);

        assert mt.isOrigin() : topic;
        if (!replicationStreams.isEmpty()) {
            // replicas receive the full value rather than the delta
            final TopicMessageSource latestValue = loadMessages.latestValue();
            forEachReplicationStream(stream -> stream.onTopicUpdate(this, latestValue));
        }

        if (hasSubscribers(mt)) {
            final TopicMessageSource message =
                TopicMessageSourceImpl.createDeltaMessageSource(mt, delta);
            publishToSubscribers(mt, topic, message, loadMessages);
        }
    }

    private static boolean hasSubscribers(MultiplexerTopic topic) {
        // A topic counts as subscribed if it has direct subscribers or any session path
        // subscriptions that map to it.
        return topic.hasSubscribers()
            || !topic.getSessionPathSubscriptions().isEmpty();
    }

    private boolean needsReplication(MultiplexerSourceTopic topic) {
        // Replication only happens from the origin copy of a topic, and only while at least one
        // replication stream is registered.
        return topic.isOrigin() && !replicationStreams.isEmpty();
    }

    /**
     * Send the message to all subscribers of this topic.
     *
     * @param mt Multiplexer tracking - subscribers
     * @param topic used for conflation
     * @param message
     * @param loadMessages to make a value available to conflated deltas
     */
    private void publishToSubscribers(
            final MultiplexerTopic mt,
            Topic topic,
            TopicMessageSource message,
            TopicLoadMessages loadMessages) {

        if (topic.getTopicSpecification().getConflationPolicy() ==
                InternalTopicSpecification.ConflationPolicy.ALWAYS) {
            // time series cannot be conflated
            assert !(topic instanceof TimeSeriesQueryable): "Should be enforced by specification";

            Supplier<TopicMessageSource> latestValue =
                    loadMessages == null ? null : loadMessages::latestValue;
            conflateToSubscribers(message, latestValue, mt);
        } else {
            send(message, mt);
        }

        // Session path subscribers are published to after the direct subscribers, whatever the
        // conflation policy of the source topic.
        publishToLinkedSubscriptions(mt, message, loadMessages);
    }

    /**
     * Publishes the supplied message source to Diffusion Topic Selector
     * subscribers.
     * @param topic the top-level multiplexer topic.
     * @param message the source message.
     * @param loadMessages the relevant load messages.
     */
    private void publishToLinkedSubscriptions(
            MultiplexerTopic topic,
            TopicMessageSource message,
            TopicLoadMessages loadMessages) {
        final IntObjectMap<SessionPathSubscriptions> sessionPathSubscriptions
            = topic.getSessionPathSubscriptions();
        if (!sessionPathSubscriptions.isEmpty()) {
            publishToSessionPathSubscriptions(
                message, loadMessages,
                sessionPathSubscriptions);
        }
    }

    /**
     * Publishes the message source to Diffusion Topic Selector subscribers.
     * @param message
     * @param loadMessages
     * @param sessionPathSubscriptions
     */
    private void publishToSessionPathSubscriptions(
        TopicMessageSource message,
        final TopicLoadMessages loadMessages,
        final IntObjectMap<SessionPathSubscriptions> sessionPathSubscriptions) {
        for (@SuppressWarnings("unchecked")
        final Iterator<IntObjectCursor<SessionPathSubscriptions>> iterator =
                sessionPathSubscriptions.iterator();
                iterator.hasNext();) {
            IntObjectCursor<SessionPathSubscriptions> entry = iterator.next();
            assert entry.value.hasSubscribers();
            // Each session path gets its own duplicate of the message, bound to that path's
            // subscriptions, so its subscribers see the session path rather than the source topic.
            final TopicMessageSource duplicate =
                message.duplicate(entry.value);
            final InternalTopicSpecification<?> specification =
                entry.value.getTopicSpecification();
            // Time series topics are never conflated, even when their policy is ALWAYS.
            if (specification.getConflationPolicy()
                == InternalTopicSpecification.ConflationPolicy.ALWAYS &&
                specification.getType() != TopicType.TIME_SERIES)  {
                conflateToLinkedSubscribers(
                    entry.value, duplicate, loadMessages);
            } else {
                send(duplicate, entry.value);
            }
        }
    }

    /**
     * Sends conflatable messages to this topic's subscribers.
     *
     * @param messageSource
     * @param latestValue
     * @param subscriptions
     */
    private void conflateToSubscribers(
            TopicMessageSource messageSource,
            Supplier<TopicMessageSource> latestValue,
            Subscriptions subscriptions) {

        forEachSubscriber(
            subscriptions, s -> s.conflateMessage(this, messageSource, latestValue));
    }

    private void conflateToLinkedSubscribers(
            SessionPathSubscriptions sessionPathSubscriptions,
            TopicMessageSource duplicate,
            TopicLoadMessages loadMessages) {
        if (loadMessages == null) {
            conflateToSubscribers(
                duplicate, null, sessionPathSubscriptions);
        } else {
            conflateToSubscribers(
                duplicate,
                new Supplier<TopicMessageSource>() {
                    // The duplicate for this session path is made only on the first get() call,
                    // and only if some subscriber asks for a latest value. The supplier then
                    // replaces itself with one that returns the same message, so every subscriber
                    // of this session path shares one duplicate.
                    private Supplier<TopicMessageSource> duplicateValueSupplier =
                        () -> {
                            final TopicMessageSource m =
                                loadMessages.latestValue()
                                    .duplicate(sessionPathSubscriptions);
                            duplicateValueSupplier = () -> m;
                            return m;
                        };
                    @Override
                    public TopicMessageSource get() {
                        return duplicateValueSupplier.get();
                    }
                },
                sessionPathSubscriptions);
        }
    }

    private SubscriberMultiplexerState getSubscriber(int subscriberId) {
        final MultiplexerClientState client = getClient(subscriberId);
        assert client instanceof SubscriberMultiplexerState
            : "No subscriber " + subscriberId
                + " for " + this + " : " + client;
        return (SubscriberMultiplexerState) client;
    }

    /**
     * Convenience method routes action to subscribers, but assumes that the
     * supplied callback does not mutate the subscribers.
     * @param subscribers BitSet of subscribers to invoke the callback on.
     * @param action - the action to be processed
     */
    void forEachSubscriber(
        BitSet subscribers, Consumer<SubscriberMultiplexerState> action) {
        try {
            // An IllegalStateException from a non-subscriber ends the whole walk. Subscribers
            // after the failing identity are not visited, and the failure is logged rather than
            // rethrown.
            UnsafeBitSetAccess.forEach(subscribers, id -> {
                final MultiplexerClientState client = getClient(id);
                if (!(client instanceof SubscriberMultiplexerState)) {
                    throw new IllegalStateException("Client " + id + " is not a subscriber: " + client);
                }
                action.accept((SubscriberMultiplexerState) client);
            });
        } catch (IllegalStateException e) {
            handleMultiplexerFailure(e);
        }
    }

    /**
     * Convenience method to visit subscribers that may be mutated as part of the
     * processing, for instance during notification of topic removal.
     * @param subscribers BitSet of subscribers to visit.
     * @param action - client consumer
     */
    void forEachSubscriberMutatingSubscribers(BitSet subscribers, Consumer<SubscriberMultiplexerState> action) {
        // Each visited identity is cleared from the caller's bitset, so the caller's set is
        // changed. When the visit ends, any bit still set belongs to a client that is not a
        // SubscriberMultiplexerState.
        UnsafeBitSetAccess.forEach(subscribers, id -> {
            final MultiplexerClientState client = getClient(id);
            if (client instanceof SubscriberMultiplexerState) {
                action.accept((SubscriberMultiplexerState) client);
                // this identity is no longer in the result set
                subscribers.clear(id);
            }
        });
        if (!subscribers.isEmpty()) {
            // the remaining identities are not subscribers
            handleMultiplexerFailure(
                new IllegalStateException(
                    "Some clients are not subscribers: " + subscribers));

            // treat them as unregistered
            unregistrationBatch.or(subscribers);
            flushUnregistrations();
        }
    }

    /**
     * @param e the exception that caused the failure
     */
    void handleMultiplexerFailure(Exception e) {
        final String reportSummary = diagnosticReporter.createReport(this, false);
        LOG.error("MULTIPLEXER_FAILURE", reportSummary, e);
    }

    MultiplexerTopicMap getMultiplexerTopicMap() {
        return topics;
    }

    int getClientCount() {
        return clientCount.get();
    }

    /**
     * Notifies the session that a topic that it has subscribed to
     * is being removed.
     * @param topic
     * @param subscriberId
     * @return true if the subscriber is not a remote server client
     */
    private boolean onUnsubscribe(
            MessageMultiplexerTopic topic,
            int subscriberId) {
        final SubscriberMultiplexerState subscriber =
                getSubscriber(subscriberId);
        subscriber.onUnsubscribe(
                this, topic, Topics.UnsubscribeReason.REMOVAL);
        // A true result means the subscriber counts toward subscription statistics, because remote
        // server clients are excluded.
        return !subscriber.isRemoteServerClient();
    }

    /**
     * Determines whether the removed subscriber counts towards the
     * subscription statistics.
     * @param topic
     * @param subscriberId
     * @return true if the subscriber is not a remote server client
     */
    private boolean onSubscriberRemoved(
            MessageMultiplexerTopic topic,
            int subscriberId) {
        final MultiplexerClientState client = getSubscriber(subscriberId);

        // remote server clients do not change the subscription statistics
        return !((SubscriberMultiplexerState) client).isRemoteServerClient();
    }

    @MultiplexerOnly
    void reportSessions(
            RecordReport<SessionFields> sessionsReport,
            RecordReport<TopicSelectionsFields> selectionsReport)
            throws IOException {

        // a set of collected topic selections, reported separately as
        // topic selections may be shared between sessions.
        final Set<TopicSelections> allSelections =
                Collections.newSetFromMap(new IdentityHashMap<>());

        for (MultiplexerClientState c : clients()) {
            c.diagnosticReport(sessionsReport);
            sessionsReport.nextRecord();

            if (c instanceof SubscriberMultiplexerState) {
                final SubscriberMultiplexerState subMuxerState =
                        (SubscriberMultiplexerState) c;
                final ScopedTopicSelections scopedTopicSelections =
                        subMuxerState.getScopedTopicSelections();
                scopedTopicSelections.forEach(
                        (scope, selections) -> allSelections.add(selections));
            }
        }

        // having now collected all the selections, report their details

        for (TopicSelections ts : allSelections) {
            // The identity hash links selection rows back to one shared TopicSelections instance.
            // INDEX numbers its selectors from 0.
            final int id = System.identityHashCode(ts);
            final AtomicInteger i = new AtomicInteger(0);

            ts.forEach(LambdaCheckedExceptionWorkarounds.rethrow((selector, subscribe) -> {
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
    public void addToSelectionIndex(SubscriberMultiplexerState subscriber, String pathPrefix) {
        selectionIndex.add(pathPrefix, subscriber.getIdentity());
    }

    @Override
    public void removeFromSelectionIndex(SubscriberMultiplexerState subscriber, String pathPrefix) {
        selectionIndex.remove(pathPrefix, subscriber.getIdentity());
    }

    @Override
    public OneWayServiceLocator.OneWayServiceReferenceFactory<TopicSpecificationInfo>
        getNotifySubscriptionReferenceFactory() {
        return notifySubscriptionReferenceFactory;
    }

    @Override
    public OneWayServiceLocator.OneWayServiceReferenceFactory<UnsubscriptionNotification>
        getNotifyUnsubscriptionReferenceFactory() {
        return notifyUnsubscriptionReferenceFactory;
    }

    @Override
    public OneWayServiceLocator.OneWayServiceReferenceFactory<TopicNotificationEvent>
        getTopicNotificationEventReferenceFactory() {
        return topicNotificationEventReferenceFactory;
    }

    @Override
    public OneWayServiceLocator.OneWayServiceReferenceFactory<TopicDescendantEvent>
        getTopicDescendantEventReferenceFactory() {
        return topicDescendantEventReferenceFactory;
    }

    @Override
    public void addReplicationStream(
            MultiplexerClientState client, MultiplexerReplicationStream stream) {
        final MultiplexerReplicationStream existing =
            replicationStreams.put(client.getIdentity(), stream);
        assert existing == null;

        // share the up-to-date partition information
        ownedPartitions.forEach(event -> stream.onPartitionEvent(
            this, changeEventType(event, PartitionEvent.Type.PARTITION_GAINED)));

        // share the previously-seen messages
        final PartitionEvent partition0Event = ownedPartitions.get(0);
        // Serialised objects are only kept while partition 0 is owned, so they are only shared
        // then.
        if (partition0Event != null) {
            serialisedObjects.getAll().forEach(
                    v -> stream.onSerialisedObject(this, v));
            // let the replica know when the configuration has been recovered
            if (PartitionEvent.Type.PARTITION_0_CONFIGURATION_RECOVERED
                    .compareTo(partition0Event.getType()) <= 0) {
                stream.onPartitionEvent(this, changeEventType(
                    partition0Event,
                    PartitionEvent.Type.PARTITION_0_CONFIGURATION_RECOVERED));
            }
        }

        // share the current topics
        final Consumer<MultiplexerTopic> notifier = mt -> {
            if (mt instanceof MultiplexerSourceTopic) {
                final MultiplexerSourceTopic mst = (MultiplexerSourceTopic) mt;
                if (mst.isOrigin()) {
                    int pid = topicPartitioning.pathToPartitionId(mst.getPath());
                    // Origin topics are shared only if their partition is owned. An origin topic
                    // in a partition that is not owned gives up its origin status instead.
                    if (ownedPartitions.get(pid) != null) {
                        // the partition is owned, so share the topic
                        topicAddWithValueReplicator(mst).accept(stream);
                    } else if (mst.isOrigin()) {
                        // the partition is not owned, so give up origin status
                        mst.setOrigin(false);
                    }
                }
            }
        };
        topics.forEachTopic(notifier);

        // share the partition recoveries that are under way
        ownedPartitions.forEach(event -> {
            if (event.getType() == PartitionEvent.Type.PARTITION_RECOVERED) {
                stream.onPartitionEvent(this, event);
            }
        });
    }

    private static PartitionEvent changeEventType(
            PartitionEvent event, PartitionEvent.Type type) {
        // An event that already has the wanted type is reused. Otherwise a new event is made with
        // the same partition generation.
        if (event.getType() == type) {
            return event;
        } else {
            return new PartitionEvent(
                    type, event.getPartitionGeneration());
        }
    }

    private Consumer<MultiplexerReplicationStream> topicAddWithValueReplicator(MultiplexerSourceTopic mt) {
        final TopicSpecificationInfo topicInfo = topicInfo(mt);
        final TopicLoadMessages loadMessages = mt.getLoadMessages();
        // When the load messages are a single message source, the topic and its uncompressed value
        // go out in one add message. Otherwise the add is followed by every load message. In the
        // single-source case the value bytes are read once and shared by all streams.
        if (loadMessages instanceof TopicMessageSource) {
            final TopicMessageSource messageSource = (TopicMessageSource) loadMessages;
            final byte [] value = messageSource.messageFor(TopicMessageFormat.UNCOMPRESSED_FORMAT).getValueOrDelta();
            final TopicAddedWithValue topicWithValue =
                        new TopicAddedWithValue(topicInfo, value);
            return stream -> stream.onTopicAdded(
                            this,
                            topicWithValue,
                            mt.getTopicSpecification().getTopicPriority());
        } else {
            return stream -> {
                stream.onTopicAdded(
                        this,
                        topicInfo,
                        mt.getTopicSpecification().getTopicPriority());

                loadMessages.forEach(TopicLoadMessages.Scope.ALL_MESSAGES,
                        m -> stream.onTopicUpdate(this, m));
            };
        }
    }

    private Consumer<MultiplexerReplicationStream> topicAddReplicator(MultiplexerTopic mt) {
        final TopicSpecificationInfo topicInfo = topicInfo(mt);
        return stream -> stream.onTopicAdded(
                        this,
                        topicInfo,
                        mt.getTopicSpecification().getTopicPriority());
    }

    private static TopicSpecificationInfo topicInfo(MultiplexerTopic mt) {
        return new TopicSpecificationInfo(
                        mt.getTopicId(),
                        mt.getPath(),
                        mt.getTopicSpecification());
    }

    @Override
    public void onPartitionEvent(PartitionEvent event) {
        final PartitionGeneration partitionGeneration = event.getPartitionGeneration();
        final int partition = partitionGeneration.getPartition();
        switch (event.getType()) {
        case PARTITION_GAINED:
            ownedPartitions.set(partition, event);
            break;
        case PARTITION_LOST:
            ownedPartitions.set(partition, null);
            // Serialised objects are tied to ownership of partition 0, so losing it discards them.
            if (partition == 0) {
                serialisedObjects.clear();
            }
            break;
        default:
            // update the partition half way through recovery
            assert ownedPartitions.get(partition).getPartitionGeneration().getGeneration()
                == partitionGeneration.getGeneration();
            ownedPartitions.set(partition, event);
        }

        // Every partition event is forwarded to replicas after the local state has been updated.
        forEachReplicationStream(s -> s.onPartitionEvent(this, event));
    }

    @Override
    public void serialisedObject(SerialisedObject object) {
        // only kept while partition 0 is owned
        if (ownedPartitions.get(0) != null) {
            serialisedObjects.add(object);
            if (!replicationStreams.isEmpty()) {
                forEachReplicationStream(
                        s -> s.onSerialisedObject(this, object));
            }
        }
    }

    @Override
    public void removeSerialisedObject(SerialisedKey key) {
        // only kept while partition 0 is owned
        if (ownedPartitions.get(0) != null) {
            serialisedObjects.remove(key);
            if (!replicationStreams.isEmpty()) {
                forEachReplicationStream(
                        s -> s.onRemoveSerialisedObject(this, key));
            }
        }
    }

    private void forEachReplicationStream(
            Consumer<MultiplexerReplicationStream> action) {
        final IntObjectProcedure<MultiplexerReplicationStream>
            procedure = (id, stream) -> action.accept(stream);
        replicationStreams.forEach(procedure);
    }

    @Override
    public void queueForProcessing(MultiplexerClientState client) {
        // delay the client for write coalescing where enabled
        if (writeMaximumDelayMS <= 0 || !delaySend(client)) {
            super.queueForProcessing(client);
        }
    }

    private boolean delaySend(final MultiplexerClientState client) {
        int identity = client.getIdentity();
        // Only registered clients whose queue is below writeThresholdBytes are delayed, each by
        // writeMaximumDelayMS.
        if (identity >= 0 && client.delaySend(writeThresholdBytes)) {
            LOG.trace("{} queue has fewer than {} bytes, " +
                "delaying for {} ms",
                client, writeThresholdBytes, writeMaximumDelayMS);
            writeCoalescingTimer.add(identity, writeMaximumDelayMS);
            return true;
        }
        return false;
    }

    @Override
    protected long queueDelayedClientsForProcessing(long now) {
        // The next wakeup is the earlier of the timer wheel's and the superclass's next due times.
        return Math.min(
                writeCoalescingTimer
                    .drainExpired(
                        now,
                        this.clients(),
                        reallyQueueForProcessing),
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
    public void setRemoteTopicRemovalState(
            final SubscriberMultiplexerState client,
            final Topic topic,
            final boolean satisfied) {
        // ignore for topics removed
        if (topic.isRemoved()) {
            return;
        }

        final int identity = client.getIdentity();

        // ignore for removed sessions
        if (identity >= 0) {
            topicRemovalVetoCache.setTopicState(
                    topic.getTopicId(),
                    identity,
                    satisfied);
        }
    }

    @Override
    public MultiplexerDownstreamTopicRemovalState
    precheckDownstreamTopicRemoval(BasicTopic topic) {
        final int topicId = topic.getTopicId();

        if (topicRemovalVetoCache.isVetoed(topicId)) {
            return MultiplexerDownstreamTopicRemovalState.UNSATISFIED;
        }

        // UNSATISFIED takes precedence when any remote server has vetoed. SATISFIED is returned
        // only when no unflushed remote server is subscribed. Otherwise the remote servers must be
        // asked.
        if (remoteServerSubscriptions(topicId).isEmpty()) {
            return MultiplexerDownstreamTopicRemovalState.SATISFIED;
        }

        return MultiplexerDownstreamTopicRemovalState.UNKNOWN;
    }

    @Override
    public CompletableFuture<TopicRemovalStateResponse> queryDownstreamTopicRemoval(BasicTopic topic) {
        final int topicId = topic.getTopicId();

        // no remote servers are subscribed - nothing to ask
        final BitSet remoteServerSubscriptions =
                remoteServerSubscriptions(topicId);
        if (remoteServerSubscriptions.isEmpty()) {
            return CompletableFuture.completedFuture(
                    TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
        }

        // identify the relevant clients and their versions
        final List<InternalClient> sessions =
                new ArrayList<>(remoteServerSubscriptions.cardinality());
        forEachSubscriberMutatingSubscribers(remoteServerSubscriptions,
                subscriber -> {
                    final InternalClient client = subscriber.getInternalClient();
                    // Only remote servers at protocol 17 or later are asked about removal state.
                    // Older ones are skipped, and if none remain the removal counts as satisfied.
                    if (client.getProtocolVersion().isAtLeast(
                            ProtocolVersion.PROTOCOL_17_VERSION)) {
                        sessions.add(client);
                    }
                });

        // if no relevant clients then satisfied
        if (sessions.isEmpty()) {
            return CompletableFuture.completedFuture(
                    TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
        }

        // ask all the relevant clients
        final TopicRemovalStateRequest request =
                new TopicRemovalStateRequest(topicId);
        return TopicRemovalStateResponse.combineResponses(sessions.stream()
                .map(ClientSession::getServiceWiring)
                .map(ServiceWiring::getServiceLocator)
                .map(l -> l.obtainService(
                        ServerServices.QUERY_TOPIC_REMOVAL_STATE))
                .map(s -> s.sendCommand(request))
                .toArray(CompletableFuture[]::new));
    }

    /**
     * @param topicId for which the subscriptions are queried
     * @return bitset of subscriptions that are identified with the relevant
     * topic as remote server clients, that have not been unregistered.
     */
    private BitSet remoteServerSubscriptions(int topicId) {
        // fast fail
        if (remoteServerClients.isEmpty()) {
            // This shared static instance is returned for the empty case and must never be
            // modified. The only caller that mutates the result, queryDownstreamTopicRemoval,
            // returns on isEmpty() before its mutating visit.
            return EMPTY_BITSET;
        }

        final MultiplexerTopic multiplexerTopic = topics.getTopic(topicId);

        if (multiplexerTopic == null) {
            return EMPTY_BITSET;
        }

        final BitSet remoteServerSubscriptions = clearedTemporaryBitSet();
        remoteServerSubscriptions.or(remoteServerClients);
        // The multiplexer topic is itself the bitset of its direct subscribers, so the result is
        // the set of remote server clients subscribed to this topic. Pending unregistrations are
        // then removed from it. The result is temporaryBitSet, so it is only valid until the next
        // clearedTemporaryBitSet() call.
        remoteServerSubscriptions.and(multiplexerTopic);
        remoteServerSubscriptions.andNot(unregistrationBatch);

        return remoteServerSubscriptions;
    }

    @Override
    public void reevaluateSubscriptions(
            SubscriberMultiplexerState subscriber,
            AuthenticatedPrincipal currentPrincipal) {
        final int subscriberId = subscriber.getIdentity();
        if (subscriberId < 0) {
            return; // subscriber already unregistered
        }

        final Function<String, HierarchyIndexView.HasEntry> potentiallySelectedPaths =
                this.selectionIndex
                        .potentiallySelectedPathsForSession(subscriberId);

        this.topicTree.visitDescendants(
                IdentifiedTopicNode.class,
                (node, level) -> {
                    // Unsubscribing can unregister the subscriber during the walk. Once its
                    // identity is negative, the walk stops descending.
                    if (subscriber.getIdentity() < 0) {
                        // subscriber gone
                        return false;
                    }

                    final String path = node.getPath();

                    final HierarchyIndexView.HasEntry potentiallySelected =
                            potentiallySelectedPaths.apply(path);
                    // Only paths that the selection index says this session might select are
                    // reevaluated, and a subtree is skipped when nothing below it can be selected.
                    if (potentiallySelected.hasEntry()) {
                        if (node.isPotentialSessionPath()) {
                            // is it still selected?
                            if (subscriber.selects(path, SelectionCache.NO_CACHE)) {
                                reevaluateSubscriptionToSelectedSessionPath(
                                    subscriberId, subscriber, currentPrincipal,
                                    node);
                            }
                        } else {
                            reevaluateSubscriptionToTopic(
                                subscriberId,
                                subscriber,
                                currentPrincipal,
                                (Topic) node);
                        }
                    }

                    // visit descendants iff they might be selected
                    return potentiallySelected.hasDescendants();
                });
    }

    /**
     * Updates the client's subscription to a session path against its
     * authorisation path, because the node is now selected for this client.
     * @param subscriberId
     * @param subscriber
     * @param currentPrincipal
     * @param node
     */
    private void reevaluateSubscriptionToSelectedSessionPath(
            int subscriberId,
            SubscriberMultiplexerState subscriber,
            AuthenticatedPrincipal currentPrincipal,
            final IdentifiedTopicNode node) {
        final int topicId = node.getTopicId();
        final String path = node.getPath();
        final Topic targetTopic =
            branchMappings.targetFor(path, subscriber.getInternalClient());

        final int existingIndex = this.sessionPaths.indexOf(topicId);
        final SessionPath existingSessionPath =
            existingIndex >= 0 ? sessionPaths.indexGet(existingIndex) : null;
        final MultiplexerTopic maskedTopic = this.topics.getTopic(topicId);

        processSessionPathSubscription(
                targetTopic,
                existingSessionPath,
                () -> ensureSessionPath(
                        existingIndex, existingSessionPath, topicId, path),
                maskedTopic,
                subscriberId,
                subscriber,
                target -> {
                    // When the session path resolves to the masked topic, the direct subscription
                    // is kept if the topic authorises the principal or the principal can read the
                    // path. Otherwise the session path subscription is kept only if the path is
                    // readable.
                    if (target == maskedTopic) {
                        if (!targetTopic.isPrincipalAuthorised(currentPrincipal)
                            && !canReadTopic(currentPrincipal, path)) {
                            unsubscribeAndNotify(
                                subscriberId,
                                subscriber,
                                target,
                                Topics.UnsubscribeReason.AUTHORIZATION);
                        }
                    } else if (!canReadTopic(currentPrincipal, path)) {
                        unsubscribeFromSessionPathAndNotify(
                            existingSessionPath,
                            subscriberId,
                            subscriber,
                            Topics.UnsubscribeReason.AUTHORIZATION);
                    }
                });

    }

    /**
     * Processes subscribers to a topic or reference to a source, to remove
     * subscriptions that are no longer authorised.
     * @param subscriberId
     * @param subscriber
     * @param currentPrincipal
     * @param topic
     */
    private void reevaluateSubscriptionToTopic(
            int subscriberId,
            SubscriberMultiplexerState subscriber,
            AuthenticatedPrincipal currentPrincipal,
            Topic topic) {
        final MultiplexerTopic mt = getMultiplexerTopic(topic);
        if (mt == null) {
            return;
        }

        if (mt.hasSubscriber(subscriberId)) {
            // A subscription survives if the topic authorises the principal directly or the
            // principal has READ_TOPIC on the path. Otherwise it is removed with reason
            // AUTHORIZATION.
            if (!topic.isPrincipalAuthorised(currentPrincipal)
                    && !canReadTopic(currentPrincipal, mt.getPath())) {
                unsubscribeAndNotify(
                    subscriberId,
                    subscriber,
                    mt,
                    Topics.UnsubscribeReason.AUTHORIZATION);
            }
        } else {
            // The selected subscription filter may take over the new subscription. If it does not,
            // the subscription completes at once.
            if (getSubscriptionFilters().getSelectedSubscriptionFilter().subscribe(
                    this, subscriber, mt, SelectionCache.NO_CACHE)) {
                // the subscription filter takes care of this
            } else {
                completeSubscription(subscriberId, subscriber, mt);
            }
        }
    }

    @Override
    public void reevaluateSubscriptions(
            PathFilter pathFilter,
            final BitSet sessions) {
        // clean out anything that is NOT a subscriber
        sessions.andNot(unregistrationBatch);
        UnsafeBitSetAccess.forEach(
                sessions,
                id -> { if (getClient(id) instanceof SubscriberMultiplexerState == false) { sessions.clear(id); } });

        reevaluateSubscriptionsForSubscribers(pathFilter, sessions);
    }

    @Override
    public void reevaluateSubscriptions(final PathFilter pathFilter) {
        // discover the relevant subscribers
        final BitSet subscribers = clearedTemporaryBitSet();
        for (MultiplexerClientState c : clients()) {
            if (c instanceof SubscriberMultiplexerState) {
                final int identity = c.getIdentity();
                if (identity >= 0) {
                    subscribers.set(identity);
                }
            }
        }

        reevaluateSubscriptionsForSubscribers(pathFilter, subscribers);
    }

    /**
     * reevaluates subscriptions for the specified subscribers.
     * @param pathFilter
     * @param subscribers
     */
    private void reevaluateSubscriptionsForSubscribers(PathFilter pathFilter, BitSet subscribers) {
        if (subscribers.isEmpty()) {
            return;
        }

        this.topicTree
        .visitDescendants(
                IdentifiedTopicNode.class,
                (node, level) -> {
                    if (pathFilter.test(node.getPath())) {
                        reevaluateSubscriptionsForNode(subscribers, node);
                    }
                    // visit regardless
                    return true;
                });
    }

    private void reevaluateSubscriptionsForNode(final BitSet subscribers,
            final IdentifiedTopicNode node) {
        // The cache is reset per node so that results from an earlier path are not reused.
        topicPathSelectionCache.reset();
        final String path = node.getPath();
        final SubscriptionFilter filter =
            getSubscriptionFilters().getSelectedSubscriptionFilter();

        if (node.isPotentialSessionPath()) {
            forEachSubscriber(subscribers, subscriber -> {
                if (subscriber.selects(path, topicPathSelectionCache)) {
                    reevaluateSubscriptionToSelectedSessionPath(
                            subscriber.getIdentity(),
                            subscriber,
                            subscriber.getInternalClient(),
                            node);
                }
            });
        } else {
            final Topic topic = (Topic) node;
            final MultiplexerTopic mt = getMultiplexerTopic(topic);
            if (mt == null) {
                return;
            }
            forEachSubscriber(subscribers, subscriber -> {
                final InternalClient internalClient = subscriber.getInternalClient();

                // A topic that authorises the client directly is left alone, with no unsubscribe
                // and no new subscription.
                if (topic.isPrincipalAuthorised(internalClient)) {
                    return; // subscription authorised directly
                }

                final int subscriberId = subscriber.getIdentity();
                if (mt.hasSubscriber(subscriberId)) {
                    if (!canReadTopic(internalClient, path)) {
                        unsubscribeAndNotify(
                                subscriberId,
                                subscriber,
                                mt,
                                Topics.UnsubscribeReason.AUTHORIZATION);
                    }
                } else if (!filter.subscribe(this, subscriber, mt, topicPathSelectionCache)) {
                    completeSubscription(subscriberId, subscriber, mt);
                }
            });
        }
    }

    /**
     * @param principal
     * @param path
     * @return true if the principal can read the supplied path
     */
    @Override
    public boolean canReadTopic(AuthenticatedPrincipal principal, String path) {
        return authorisation.hasPathAccess(principal, READ_TOPIC_PERMISSIONS, path);
    }

    @Override
    public TopicMessageFormat getZlibMessageFormat() {
        return zlibMessageFormat;
    }

    @Override
    public void assertTopicStateIsConsistent() {
        // Both directions are checked: every tree topic must have a multiplexer topic, and every
        // multiplexer topic must still be in the tree.
        topicTree.streamOf(Topic.class).forEach(
                t -> {
                    if (topics.getTopic(t.getTopicId()) == null) {
                        throw new IllegalStateException("Multiplexer is missing topic: " + t);
                    }
                });
        topics.forEachTopic(
                mt -> {
                    if (topicTree.getTopicById(mt.getTopicId()) == null) {
                        throw new IllegalStateException("Multiplexer has orphaned topic: " + mt);
                    }
                });
    }

    /**
     * Helper class to collect the relevant details for a topic that might be
     * reached through branch mappings, to determine the minimum number of
     * mapping lookups required.
     */
    private final class SessionPathSubscriptionEvaluator {

        private SessionPath sessionPath;
        private MultiplexerTopic topic;
        private int existing;
        private BranchMappingQuery.BranchMappingsForSessionPath branchMappingsForSessionPath;

        void initialise(int topicId, String path) {
            // Initialisation happens only for the first subscriber that selects the path. This
            // means the branch mappings for the path are looked up once, however many subscribers
            // are evaluated.
            if (sessionPath == null) {
                // A negative index means the path is absent. In that case it is the HPPC insertion
                // slot that close() later passes to indexInsert, so sessionPaths must not change
                // between initialise and close.
                existing = ServerMultiplexerStateImpl.this.sessionPaths.indexOf(topicId);
                if (existing < 0) {
                    sessionPath = new SessionPath(
                            topicId,
                            path,
                            ServerMultiplexerStateImpl.this.peakClientCount());
                } else {
                    sessionPath = ServerMultiplexerStateImpl.this.sessionPaths.indexGet(existing);
                }
                topic = topics.getTopic(topicId);
                branchMappingsForSessionPath = branchMappings.forSessionPath(path);
            }
        }

        void evaluate(final SubscriberMultiplexerState subscriber) {
            processSessionPathSubscription(
                branchMappingsForSessionPath.targetFor(
                    subscriber.getInternalClient()),
                sessionPath,
                () -> sessionPath,
                topic,
                subscriber.getIdentity(),
                subscriber);
        }

        void close() {
            if (sessionPath != null) {
                // A new session path is only stored if it gained at least one subscriber. An
                // existing one is removed once it has none left.
                if (existing < 0) {
                    if (sessionPath.hasSubscribers()) {
                        sessionPaths.indexInsert(
                            existing,
                            sessionPath.getTopicId(),
                            sessionPath);
                    }
                } else if (!sessionPath.hasSubscribers()) {
                    sessionPaths.remove(sessionPath.getTopicId());
                }
            }
        }
    }

    private static final class ZLibMessageFormat
    implements TopicMessageFormat {
    private final ZlibCompression zlibCompression = new ZlibCompression();

        @Override
        public TopicMessageFormat.Type getType() {
            return TopicMessageFormat.Type.ZLIB_COMPRRESSED;
        }

        @Override
        public TopicMessage apply(TopicMessage uncompressed) {
            final MessageMultiplexerTopic topic = uncompressed.getTopic();
            final int compressionLevel = topic.getTopicSpecification().getCompressionLevel();

            // Level 0 disables compression. The compressed form is used only when it is strictly
            // smaller. For example, 100 bytes that compress to 100 are sent uncompressed.
            if (compressionLevel != 0) {
                final byte[] uncompressedBytes = uncompressed.getValueOrDelta();
                final int dataLength = uncompressedBytes.length;
                final IBytesOutputStream compressedBytes =
                        zlibCompression.compress(compressionLevel, uncompressedBytes, 0, dataLength);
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
            final byte[] uncompressedBytes = delta.toByteArrayInternal();

            // message type 5 is a delta
            if (compressionLevel != 0) {
                final int dataLength = uncompressedBytes.length;
                final IBytesOutputStream compressedBytes =
                        zlibCompression.compress(compressionLevel, uncompressedBytes, 0, dataLength);
                // As with full values, the compressed delta is used only when it is strictly
                // smaller than the raw delta.
                if (compressedBytes.length() < dataLength) {
                    return TopicMessage.create(
                            MessageEncoding.ZLIB.encodeWithMessageTypeByte((byte) 5),
                            topic,
                            uncompressedBytes,
                            compressedBytes.toByteArray());
                }
            }
            return TopicMessage.create((byte) 5, topic, uncompressedBytes, uncompressedBytes);
        }
    }
}
