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
     * On new session.
     *
     * @param state the state
     * @param client the client
     */
    void onNewSession(ServerMultiplexerState state, RecipientMultiplexerState client);

    /**
     * On partition event.
     *
     * @param state the state
     * @param event the event
     */
    void onPartitionEvent(ServerMultiplexerState state, PartitionEvent event);

    /**
     * On topic added.
     *
     * @param state the state
     * @param topicInfo the topic info
     * @param topicPriority the topic priority
     */
    void onTopicAdded(ServerMultiplexerState state, TopicSpecificationInfo topicInfo, InternalTopicSpecification.TopicPriority topicPriority);

    /**
     * On topic update.
     *
     * @param state the state
     * @param update the update
     */
    void onTopicUpdate(ServerMultiplexerState state, TopicMessageSource update);

    /**
     * On topic removed.
     *
     * @param state the state
     * @param removalNotification the removal notification
     * @param topicPriority the topic priority
     */
    void onTopicRemoved(ServerMultiplexerState state, TopicRemoved removalNotification, InternalTopicSpecification.TopicPriority topicPriority);

    /**
     * On serialised object.
     *
     * @param state the state
     * @param object the object
     */
    void onSerialisedObject(ServerMultiplexerState state, SerialisedObject object);

    /**
     * On remove serialised object.
     *
     * @param state the state
     * @param key the key
     */
    void onRemoveSerialisedObject(ServerMultiplexerState state, SerialisedKey key);
}

