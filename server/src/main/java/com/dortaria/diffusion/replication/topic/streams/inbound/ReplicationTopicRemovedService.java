/*
 * Handles a replication command that removes a topic by passing its id to the source session's
 * stream routing, then replies with an already completed empty result.
 */
package com.dortaria.diffusion.replication.topic.streams.inbound;

import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.streams.inbound.ReplicationStreamRouting;
import com.dortaria.diffusion.replication.topic.streams.TopicRemoved;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * The service that handles replication topic removed commands.
 */
@Immutable
public final class ReplicationTopicRemovedService
        implements Service<TopicRemoved, Void, ReplicationSession> {

    @Override
    public CompletionStage<Void> onRequest(ReplicationSession source, TopicRemoved command) {

        final ReplicationStreamRouting resultHandler = source.getReplicationStreamRouting();
        // The routing receives only the session and the topic id, with no path.
        resultHandler.onTopicRemoved(source, command.getTopicId());

        return ConcurrencyUtilities.nullCompletedFuture();
    }
}
