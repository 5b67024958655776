package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;

import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

/**
 * Checks the removal state of a topic with the sessions of downstream servers.
 */
public interface TopicRemovalDownstreamChecks {

    /**
     * Ask every multiplexer what it knows of the downstream removal state of a topic.
     *
     * @param topic the topic
     * @return a future for the combined state
     */
    CompletableFuture<DownstreamTopicRemovalState> precheck(BasicTopic topic);

    /**
     * Query the downstream removal state of a topic from some multiplexers.
     *
     * @param topic the topic
     * @param hasUnknownDownstreamState selects the multiplexers to query
     * @return a future for the combined response
     */
    CompletableFuture<TopicRemovalStateResponse> query(
        BasicTopic topic,
        Predicate<ServerMultiplexer> hasUnknownDownstreamState);

    /**
     * Query the downstream removal state of a topic from every multiplexer.
     *
     * @param topic the topic
     * @return a future for the combined response
     */
    default CompletableFuture<TopicRemovalStateResponse> query(BasicTopic topic) {
        return query(topic, multiplexer -> true);
    }
}
