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
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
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
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.BitSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * State while deserialising a server multiplexer command.
 *
 */
@MultiplexerOnly
public interface ServerMultiplexerState extends MultiplexerState {

    /**
     * The result returned by precheckDownstreamTopicRemoval for a topic.
     */
    enum MultiplexerDownstreamTopicRemovalState {
        UNSATISFIED,
        SATISFIED,
        UNKNOWN
    }

    /**
     * Add a topic.
     *
     * @param topic
     * @param initialMetrics the initial metric state of the topic
     */
    void addTopic(
        Topic topic,
        TopicMetrics initialMetrics,
        List<String> sessionPathSelections,
        Replicate replicate);

    /**
     * Add a reference topic.
     *
     * @param topic
     * @param sourceTopic
     * @param initialMetrics the initial metric state of the topic
     * @param sessionPathSelections
     */
    void addReferenceTopic(
        Topic topic,
        Topic sourceTopic,
        TopicMetrics initialMetrics,
        List<String> sessionPathSelections);

    /**
     * Add a derived topic.
     *
     * @param sourceTopic
     * @param topic
     * @param initialMetrics the initial metric state of the topic
     * @param sessionPathSelections
     */
    void addDerivedTopic(
        Topic sourceTopic,
        TopicRemovalMonitor topic,
        TopicMetrics initialMetrics,
        List<String> sessionPathSelections,
        Function<MessageMultiplexerTopic, TopicLoadMessages> getLoadMessages);

    /**
     * Evaluate the session path selections that make no assumptions about
     * the server's state.
     *
     * @param sessionId
     */
    void evaluateSessionPathSelections(int sessionId, String path);

    /**
     * Remove a topic.
     *
     * @param topic
     * @param sessionPathSelections
     */
    void removeTopic(Topic topic, List<String> sessionPathSelections);

    /**
     * Turns replication on for a single topic.
     */
    void enableReplication(Topic topic);

    /**
     * Like enableReplication, but also sends the topic's current value.
     */
    void enableReplicationAndSendValue(Topic topic);

    void disableReplication(Topic topic);

    /**
     * Remove a subscription.
     *
     * @param subscriber
     * @param topic
     * @param reason
     */
    void removeSubscription(SubscriberMultiplexerState subscriber, IdentifiedTopicNode topic, Topics.UnsubscribeReason reason);

    /**
     * This is consumed by the message multiplexer.  The topic must be unsubscribed.
     *
     * @param subscriber
     * @param topic
     * @return <code>true</code> if the topic is of interest to the subscriber
     */
    boolean unsubscribe(SubscriberMultiplexerState subscriber, MessageMultiplexerTopic topic);

    MultiplexerTopic getMultiplexerTopic(Topic topic);

    /**
     * This is consumed by the message multiplexer.  The client must be subscribed to the topic after
     * executing this.
     *
     * @param subscriber
     * @param node
     */
    void addSubscription(SubscriberMultiplexerState subscriber, IdentifiedTopicNode node);

    /**
     * Publish a value update.
     * This is consumed by the message multiplexer.
     *
     * @param topic Topic which has been updated
     * @param oldTopicState Topic's old state
     */
    void publishValue(Topic topic, Function<MessageMultiplexerTopic, TopicLoadMessages> oldTopicState);

    /**
     * Unlike publishValue, this takes the value bytes directly rather than a function giving the
     * old state.
     */
    void publishValueRemoveValue(Topic topic, IBytes value);

    /**
     * Also takes the value bytes directly, with no old-state function.
     */
    void publishValueStateless(Topic topic, IBytes value);

    /**
     * Publish a delta update.
     * This is consumed by the message multiplexer.
     *
     * @param topic Topic which has been updated
     * @param oldTopicState Topic's old state
     */
    void publishDelta(
            Topic topic,
            Function<MessageMultiplexerTopic, TopicLoadMessages> oldTopicState,
            IBytes delta);

    /**
     * Publishes to a reference topic using the raw value rather than a load message function.
     */
    void publishValueToReferenceTopic(Topic topic, IBytes value);

    /**
     * Both the full value and the delta are supplied for the reference topic.
     */
    void publishDeltaToReferenceTopic(Topic topic, IBytes value, IBytes delta);

    /**
     * Takes both the old state and a delta; the name says subscribers get the delta and replicas
     * the value.
     */
    void publishDeltaToSubscribersValueToReplicas(Topic topic, Function<MessageMultiplexerTopic, TopicLoadMessages> oldTopicState, IBytes delta);

    /**
     * Takes no value argument.
     */
    void republishValueToReplicas(Topic topic);

    /**
     * Takes the old state in the same form as publishValue.
     */
    void publishValueToReplicas(Topic topic, Function<MessageMultiplexerTopic, TopicLoadMessages> oldTopicState);

    TopicNotificationSelections getTopicNotificationSelections();

    /**
     * Returns whether the path is selected for this subscriber and conversation.
     */
    boolean topicNotificationsSelectPath(SubscriberMultiplexerState subscriber, ConversationId conversationId, String path);

    void addSelector(SubscriberMultiplexerState subscriber, InternalTopicSelector sessionSelector);

    void removeSelector(SubscriberMultiplexerState subscriber, InternalTopicSelector sessionSelector);

    /**
     * Factories for the one-way service references that carry each kind of notification.
     */
    OneWayServiceLocator.OneWayServiceReferenceFactory<TopicSpecificationInfo> getNotifySubscriptionReferenceFactory();
    OneWayServiceLocator.OneWayServiceReferenceFactory<UnsubscriptionNotification> getNotifyUnsubscriptionReferenceFactory();
    OneWayServiceLocator.OneWayServiceReferenceFactory<TopicNotificationEvent> getTopicNotificationEventReferenceFactory();
    OneWayServiceLocator.OneWayServiceReferenceFactory<TopicDescendantEvent> getTopicDescendantEventReferenceFactory();

    /**
     * This is consumed by the channel client state.
     *
     * @param client
     * @param replicationStream
     */
    void addReplicationStream(MultiplexerClientState client, MultiplexerReplicationStream replicationStream);

    /**
     * Handle a partition event in the multiplexer.
     *
     * @param partitionEvent
     */
    void onPartitionEvent(PartitionEvent partitionEvent);

    /**
     * Deserialise any stateful objects into this instance.
     *
     * @param serialised
     */
    void serialisedObject(SerialisedObject serialised);

    /**
     * Deserialise and remove any state
     * @param key
     */
    void removeSerialisedObject(SerialisedKey key);

    SubscriptionFilters getSubscriptionFilters();

    /**
     * The message format used for zlib.
     */
    TopicMessageFormat getZlibMessageFormat();

    void setTopicMetrics(
        Topic topic,
        TopicMetrics metrics
    );

    /**
     * Obtain the pool of interned topic selections.
     */
    InternSet<TopicSelections> getInternedTopicSelections();

    /**
     * Records, per client and topic, whether that client has completed the removal.
     */
    void setRemoteTopicRemovalState(SubscriberMultiplexerState client, Topic topic, boolean complete);

    MultiplexerDownstreamTopicRemovalState precheckDownstreamTopicRemoval(BasicTopic topic);

    /**
     * Returns one future per downstream query; the list may be combined by the caller.
     */
    List<CompletableFuture<TopicRemovalStateResponse>> queryDownstreamTopicRemoval(BasicTopic topic);

    /**
     * Reevaluates one subscriber's subscriptions using the given principal.
     */
    void reevaluateSubscriptions(SubscriberMultiplexerState subscriber, AuthenticatedPrincipal principal);

    /**
     * Limited to the subscriber ids set in the bit set whose topics match the filter.
     */
    void reevaluateSubscriptions(PathFilter pathFilter, BitSet subscribers);

    /**
     * Like the overload above, but without a subscriber set.
     */
    void reevaluateSubscriptions(PathFilter pathFilter);

    TopicTree getTopicTree();

    /**
     * Throws IllegalStateException if the topic state is found to be inconsistent.
     */
    void assertTopicStateIsConsistent() throws IllegalStateException;

    /**
     * Checks read access to a topic path for the given principal.
     */
    boolean canReadTopic(AuthenticatedPrincipal principal, String topicPath);
}
