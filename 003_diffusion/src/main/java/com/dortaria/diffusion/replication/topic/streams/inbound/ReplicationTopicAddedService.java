/*
 * Handles a topic-added command from an upstream server by passing its topic id, path and
 * specification, together with the session, to the session's replication stream routing.
 */
package com.dortaria.diffusion.replication.topic.streams.inbound;

import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.streams.inbound.ReplicationStreamRouting;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;

import net.jcip.annotations.Immutable;

/**
 * Service to process a topic added command from an upstream server.
 */
@Immutable
public final class ReplicationTopicAddedService
    implements CommandService<TopicSpecificationInfo, Void, ReplicationSession> {

    @Override
    public void onRequest(
       ReplicationSession session, TopicSpecificationInfo command, ServiceCallback<Void> ignored) {

        final ReplicationStreamRouting routing = session.getReplicationStreamRouting();
        // The callback is never used, so any effect of the command comes from the routing alone.
        routing.onTopicAdded(session, command.getTopicId(), command.getPath(), command.getSpecification());
    }
}
