/*
 * Handles a replication command announcing a new topic. It passes the topic's id, path and
 * specification to the source session's stream routing with no initial value, and replies at once
 * with an already completed empty result.
 */
package com.dortaria.diffusion.replication.topic.streams.inbound;

import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.streams.inbound.ReplicationStreamRouting;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * The service that handles replication topic added commands.
 */
@Immutable
public final class ReplicationTopicAddedService
        implements Service<TopicSpecificationInfo, Void, ReplicationSession> {

    @Override
    public CompletionStage<Void> onRequest(ReplicationSession source, TopicSpecificationInfo command) {

        final ReplicationStreamRouting resultHandler = source.getReplicationStreamRouting();
        // The null last argument means no value comes with this topic.
        resultHandler.onTopicAdded(
                source,
                command.getTopicId(),
                command.getPath(),
                command.getSpecification(),
                null);

        return ConcurrencyUtilities.nullCompletedFuture();
    }
}
