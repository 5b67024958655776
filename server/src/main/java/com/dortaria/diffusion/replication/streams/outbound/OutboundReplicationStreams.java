package com.dortaria.diffusion.replication.streams.outbound;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.multiplexer.messageclient.RecipientMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSource;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.streams.TopicRemoved;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;

/**
 * Replicates the changes of this server's partitions to the other members, through the multiplexers.
 */
public interface OutboundReplicationStreams {

    /**
     * Start the replication stream of a new peer session.
     *
     * @param state the state of the multiplexer
     * @param client the peer session
     */
    void onNewSession(ServerMultiplexerState state, RecipientMultiplexerState client);

    /**
     * Replicate a partition event.
     *
     * @param state the state of the multiplexer
     * @param event the event
     */
    void onPartitionEvent(ServerMultiplexerState state, PartitionEvent event);

    /**
     * Replicate the addition of a topic.
     *
     * @param state the state of the multiplexer
     * @param topicInfo the topic info
     * @param topicPriority the topic priority
     */
    void onTopicAdded(ServerMultiplexerState state, TopicSpecificationInfo topicInfo, InternalTopicSpecification.TopicPriority topicPriority);

    /**
     * Replicate an update of a topic.
     *
     * @param state the state of the multiplexer
     * @param update the update
     */
    void onTopicUpdate(ServerMultiplexerState state, TopicMessageSource update);

    /**
     * Replicate the removal of a topic.
     *
     * @param state the state of the multiplexer
     * @param removalNotification the removal notification
     * @param topicPriority the topic priority
     */
    void onTopicRemoved(ServerMultiplexerState state, TopicRemoved removalNotification, InternalTopicSpecification.TopicPriority topicPriority);

    /**
     * Replicate the addition or replacement of a serialised object.
     *
     * @param state the state of the multiplexer
     * @param object the object
     */
    void onSerialisedObject(ServerMultiplexerState state, SerialisedObject object);

    /**
     * Replicate the removal of a serialised object.
     *
     * @param state the state of the multiplexer
     * @param key the key
     */
    void onRemoveSerialisedObject(ServerMultiplexerState state, SerialisedKey key);
}

