package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSource;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.streams.TopicAddedWithValue;
import com.dortaria.diffusion.replication.topic.streams.TopicRemoved;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;

/**
 * The multiplexer replication stream interface.
 *
 */
@MultiplexerOnly
public interface MultiplexerReplicationStream {
    /**
     * Handle a partition event.
     *
     */
    void onPartitionEvent(ServerMultiplexerState state,
                          PartitionEvent message);

    /**
     * Handle a topic addition message.
     *
     */
    void onTopicAdded(ServerMultiplexerState state,
                      TopicSpecificationInfo topicDetails,
                      InternalTopicSpecification.TopicPriority priority);

    /**
     * Handle a topic addition message that carries the topic's value.
     *
     */
    void onTopicAdded(ServerMultiplexerState state,
                      TopicAddedWithValue topicWithValue,
                      InternalTopicSpecification.TopicPriority priority);

    /**
     * Handle a topic update message.
     *
     */
    void onTopicUpdate(ServerMultiplexerState state, TopicMessageSource content);

    /**
     * Handle a topic removal message.
     *
     */
    void onTopicRemoved(ServerMultiplexerState state, TopicRemoved topicRemoved,
                        InternalTopicSpecification.TopicPriority priority);

    /**
     * Handle the addition of a serialised object.
     *
     */
    void onSerialisedObject(ServerMultiplexerState state, SerialisedObject serialisedObject);

    /**
     * Handle the removal of a serialised object.
     *
     */
    void onRemoveSerialisedObject(ServerMultiplexerState state, SerialisedKey serialisedKey);
}
