package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.collections.InternSet;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationEvent;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.multiplexer.MultiplexerClientState;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.server.subscription.MultiplexerTopic;
import com.dortaria.diffusion.multiplexer.server.subscription.SubscriptionFilters;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageFormat;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.IdentifiedTopicNode;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.collections.PathFilter;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.topics.selections.TopicSelections;

import java.util.BitSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Server multiplexer state, accessed only from the multiplexer thread.
 */
@MultiplexerOnly
public interface ServerMultiplexerState extends MultiplexerState {

    /**
     * Constants in an interface are implicitly public, static and final. These are the system
     * property names for the write threshold and the maximum write delay.
     */
    String DIFFUSION_WRITE_THRESHOLD_PROPERTY = "diffusion.write.threshold";
    String DIFFUSION_WRITE_MAXIMUM_DELAY_PROPERTY = "diffusion.write.maximum_delay";

    /**
     * Adds a topic to the multiplexer.
     *
     * @param topic topic
     * @param topicMetrics topic metrics
     * @param topicPath {@link List} of {@link String}s that represents the deltas to add to the selection cache if
     * the topic matches them
     * @param replicate the replication mode to use
     */
    void addTopic(final Topic topic,
                  final TopicMetrics topicMetrics,
                  final List<String> topicPath,
                  Replicate replicate);

    /**
     * Adds a topic to the multiplexer using the given load message factory.
     *
     * @param topic topic
     * @param topicMetrics topic metrics
     * @param topicPath {@link List} of {@link String}s that represents the deltas to add to the selection cache if
     * the topic matches them
     * @param replicate the replication mode to use
     * @param factory load message factory
     */
    void addTopic(final Topic topic,
                  final TopicMetrics topicMetrics,
                  final List<String> topicPath,
                  Replicate replicate,
                  final LoadMessageFactory factory);

    /**
     * Adds a reference topic to the multiplexer.
     *
     * @param topic reference topic
     * @param referencedTopic referenced topic
     * @param topicMetrics topic metrics
     * @param topicPath {@link List} of {@link String}s that represents the deltas to add to the selection cache if
     * the topic matches them
     */
    void addReferenceTopic(final Topic topic,
                           final Topic referencedTopic,
                           final TopicMetrics topicMetrics,
                           final List<String> topicPath);

    /**
     * Adds a derived topic.
     *
     * @param topic topic
     * @param sourceTopicRemovalMonitor source topic removal monitor
     * @param topicMetrics topic metrics
     * @param topicPath {@link List} of {@link String}s that represents the deltas to add to the selection cache if
     * the topic matches them
     * @param factory load message factory
     */
    void addDerivedTopic(Topic topic,
                         TopicRemovalMonitor sourceTopicRemovalMonitor,
                         TopicMetrics topicMetrics,
                         List<String> topicPath,
                         LoadMessageFactory factory);

    /**
     * Evaluate select-topics for a client session.
     * 
     * @param sessionId - id of the client session
     * @param path - the path to evaluate against the selections
     */
    void evaluateSessionPathSelections(final int sessionId, final String path);

    /**
     * Prepares to remove a topic. Use {@link ServerMultiplexerState#removeTopic} to complete topic removal.
     *
     * @param topic topic to prepare to remove
     */
    void prepareRemoval(BasicTopic topic);

    /**
     * Removes the given topic.
     *
     * @param topic topic to remove
     * @param selectionDeltas path elements that must be removed from the selection cache
     */
    void removeTopic(Topic topic, List<String> selectionDeltas);

    /**
     * Enables replication for subscribers to the given topic.
     *
     * @param topic topic
     */
    void enableReplication(Topic topic);

    /**
     * Enables replication for subscribers to the given topic and sends the topic value.
     *
     * @param topic topic
     */
    void enableReplicationAndSendValue(Topic topic);

    /**
     * Disables replication for subscribers to the given topic.
     *
     * @param topic topic
     */
    void disableReplication(Topic topic);

    /**
     * Remove a subscription to a topic.
     *
     * @param clientContext clientContext
     * @param topic topic
     * @param reason unsubscribe reason
     */
    void removeSubscription(SubscriberMultiplexerState clientContext,
                            IdentifiedTopicNode topic,
                            Topics.UnsubscribeReason reason);

    /**
     * MESSAGE TOPICS ONLY.
     *
     * <p>An unsubscribe request from a client.
     *
     * @param subscriberClientState subscriber client state
     * @param messageTopic message topic
     *
     * @return <code>true</code> if this has been an effective unsubscription
     */
    boolean unsubscribe(
        SubscriberMultiplexerState subscriberClientState,
        MessageMultiplexerTopic messageTopic);

    /**
     * Get a possibly null multiplexer topic.
     *
     * @param topic topic to get
     *
     * @return possibly null multiplexer topic
     */
    MultiplexerTopic getMultiplexerTopic(Topic topic);

    /**
     * A subscription request from a client.
     *
     * @param clientContext clientContext
     * @param topic topic
     */
    void addSubscription(
        SubscriberMultiplexerState clientContext,
        IdentifiedTopicNode topic);

    /**
     * Publish a value to a topic.
     *
     * @param topic topic to publish to
     * @param factory load message factory
     */
    void publishValue(Topic topic, LoadMessageFactory factory);

    /**
     * Publish a remove state message to a Topic.
     *
     * @param topic topic to publish to
     * @param valueIn valueIn
     */
    void publishValueRemoveValue(Topic topic, IBytes valueIn);

    /**
     * Publish a stateless value.
     *
     * @param topic topic to publish to
     * @param value value
     */
    void publishValueStateless(Topic topic, IBytes value);

    /**
     * Publish a delta.
     *
     * @param topic topic to publish to
     * @param delta delta
     * @param loadMessageFactory load message factory
     */
    void publishDelta(Topic topic, LoadMessageFactory loadMessageFactory, final IBytes delta);

    /**
     * Publish a value to a reference topic.
     * @param refTopic reference topic
     * @param value value
     */
    void publishValueToReferenceTopic(Topic refTopic, IBytes value);

    /**
     * Publish a value and delta to a reference topic.
     *
     * @param refTopic reference topic
     * @param value value
     * @param delta delta
     */
    void publishDeltaToReferenceTopic(Topic refTopic, IBytes value, IBytes delta);

    /**
     * Publish the delta for the topic to subscribed clients and a full value for replicated clients.
     *
     * @param topic topic
     * @param factory factory for constructing messages
     * @param delta delta
     */
    void publishDeltaToSubscribersValueToReplicas(Topic topic, LoadMessageFactory factory, IBytes delta);

    /**
     * Republish topic value.
     * @param topic topic
     */
    void republishValueToReplicas(Topic topic);

    /**
     * Publish the topic value to replicas.
     *
     * @param topic topic
     * @param factory load message factory
     */
    void publishValueToReplicas(Topic topic, LoadMessageFactory factory);

    /**
     * The tree of topic selections in the multiplexer.
     *
     * @return The tree of topic selections in the multiplexer.
     */
    TopicNotificationSelections getTopicNotificationSelections();

    /**
     * Evaluate a topic path against client topic selections.
     *
     * @param clientState client state
     * @param conversationId conversation ID
     * @param topicPath topic path
     *
     * @return true if the topic path selects with the selection IDs.
     */
    boolean topicNotificationsSelectPath(final SubscriberMultiplexerState clientState,
                                         final ConversationId conversationId,
                                         final String topicPath);

    /**
     * @param clientState client state
     * @param topicPath topic path
     */
    void addToSelectionIndex(
        final SubscriberMultiplexerState clientState,
        final String topicPath);

    /**
     * @param clientState client state
     * @param topicPath topic path
     */
    void removeFromSelectionIndex(
        final SubscriberMultiplexerState clientState,
        final String topicPath);

    /**
     * Get the factory for making references for the subscribe notification command.
     *
     * @return factory for making references for the subscribe notification command
     */
    OneWayServiceLocator.OneWayServiceReferenceFactory<TopicSpecificationInfo> getNotifySubscriptionReferenceFactory();

    /**
     * Get the factory for making references for the unsubscribe notification command.
     *
     * @return factory for making references for the unsubscribe notification command
     */
    OneWayServiceLocator.OneWayServiceReferenceFactory<UnsubscriptionNotification>
    getNotifyUnsubscriptionReferenceFactory();

    /**
     * Get the factory for making references for the topic notification event command.
     *
     * @return factory for making references for the topic notification event command
     */
    OneWayServiceLocator.OneWayServiceReferenceFactory<TopicNotificationEvent>
    getTopicNotificationEventReferenceFactory();

    /**
     * Get the factory for making references for the topic descendant event command.
     *
     * @return factory for making references for the topic descendant event command
     */
    OneWayServiceLocator.OneWayServiceReferenceFactory<TopicDescendantEvent> getTopicDescendantEventReferenceFactory();

    /**
     * Add a replication stream.
     *
     * @param clientState client state
     * @param replicationStream - stream
     */
    void addReplicationStream(
        MultiplexerClientState clientState,
        MultiplexerReplicationStream replicationStream);

    /**
     * Handle a partition event.
     *
     * @param event event
     */
    void onPartitionEvent(PartitionEvent event);

    /**
     * Associate an object with a serialised value.
     *
     * @param serialisedObjectIn serialised object
     */
    void serialisedObject(SerialisedObject serialisedObjectIn);

    /**
     * Remove a serialised object.
     *
     * @param key key
     */
    void removeSerialisedObject(SerialisedKey key);

    /**
     * @return subscription filters
     */
    SubscriptionFilters getSubscriptionFilters();

    /**
     * Retrieve the zlib message format.
     *
     * @return the zlib topic message format
     */
    TopicMessageFormat getZlibMessageFormat();

    /**
     * @param topic topic to register
     * @param topicMetricsForThisTopic metrics
     */
    void setTopicMetrics(final Topic topic, final TopicMetrics topicMetricsForThisTopic);

    /**
     * @return the interned topic selections.
     */
    InternSet<TopicSelections> getInternedTopicSelections();

    /**
     * Update the topic removal state for client that wants to be notified when this topic can be removed.
     *
     * @param clientState client state
     * @param topic topic
     * @param removalState removal state
     */
    void setRemoteTopicRemovalState(SubscriberMultiplexerState clientState, Topic topic, boolean removalState);

    /**
     * Pre-check if the topic can be removed from this (downstream) multiplexer and any client multiplexers.
     *
     * @param topic topic to delete
     *
     * @return result of pre-checking for removal
     */
    MultiplexerDownstreamTopicRemovalState precheckDownstreamTopicRemoval(BasicTopic topic);

    /**
     * Query if the topic can be deleted locally and in any client multiplexers.
     *
     * @param topic topic to delete
     *
     * @return ack indicating if the topic can be deleted
     */
    CompletableFuture<TopicRemovalStateResponse> queryDownstreamTopicRemoval(BasicTopic topic);

    /**
     * Re-evaluate subscriptions for a session.
     *
     * @param clientState client state
     * @param authenticatedPrincipal authenticatedPrincipal
     */
    void reevaluateSubscriptions(SubscriberMultiplexerState clientState, AuthenticatedPrincipal authenticatedPrincipal);

    /**
     * Re-evaluate subscriptions for the given filter and sessions.
     * @param filter filter
     * @param sessionsForWhichSubscriptionsShouldBeReevaluated sessionsForWhichSubscriptionsShouldBeReevaluated
     */
    void reevaluateSubscriptions(PathFilter filter, BitSet sessionsForWhichSubscriptionsShouldBeReevaluated);

    /**
     * Re-evaluate subscriptions for the given filter.
     * @param filter filter
     */
    void reevaluateSubscriptions(PathFilter filter);

    /**
     * Get the topic tree.
     * @return topic tree
     */
    TopicTree getTopicTree();

    /**
     * Validates that the topic state is consistent.
     */
    void assertTopicStateIsConsistent() throws IllegalStateException;

    /**
     * Check if the path can be read by the given session.
     *
     * @param authenticatedPrincipal session authentication principal
     * @param path topic path
     *
     * @return if the privilege is satisfied
     */
    boolean canReadTopic(AuthenticatedPrincipal authenticatedPrincipal, String path);

    /**
     * Result of precheckDownstreamTopicRemoval. UNKNOWN is a distinct outcome from both SATISFIED
     * and UNSATISFIED.
     */
    enum MultiplexerDownstreamTopicRemovalState {
        UNSATISFIED, SATISFIED, UNKNOWN
    }

}
