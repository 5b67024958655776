/*
 * Handles a replication command that announces a new topic together with its value. It unpacks the
 * embedded specification info and forwards the id, path, specification and the value converted to
 * IBytes to the source session's stream routing. The reply is an already completed empty result,
 * so it does not wait on any work the routing starts.
 */
package com.dortaria.diffusion.replication.topic.streams.inbound;

import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.streams.inbound.ReplicationStreamRouting;
import com.dortaria.diffusion.replication.topic.streams.TopicAddedWithValue;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * The service that handles replication topic added with value
 */
@Immutable
public final class ReplicationTopicAddedWithValueService
        implements Service<TopicAddedWithValue, Void, ReplicationSession> {

    @Override
    public CompletionStage<Void> onRequest(ReplicationSession source, TopicAddedWithValue command) {

        final ReplicationStreamRouting resultHandler = source.getReplicationStreamRouting();

        final TopicSpecificationInfo topicSpecInfo = command.getTopicSpecificationInfo();

        // Unlike the plain topic-added command, this one passes the converted value where the
        // other passes null.
        resultHandler.onTopicAdded(
                source,
                topicSpecInfo.getTopicId(),
                topicSpecInfo.getPath(),
                topicSpecInfo.getSpecification(),
                IBytes.toIBytes(command.getValue()));

        return ConcurrencyUtilities.nullCompletedFuture();
    }
}
