/*
 * Service that hands each partition event arriving on a replication session to that session's
 * stream routing. It marks the calling thread's multiplexer priority as high for the duration of
 * the call. It then completes the request straight away, without waiting for any work the routing
 * starts.
 */
package com.dortaria.diffusion.replication.streams.inbound;

import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.multiplexer.server.MultiplexerCallerPriority;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Passes partition events received on a replication stream to its routing, at high priority.
 */
@Immutable
public final class PartitionEventService implements Service<PartitionEvent, Void, ReplicationSession> {

    @Override
    public CompletionStage<Void> onRequest(ReplicationSession session, PartitionEvent request) {
        // Raises priority only around the routing call. Any multiplexer work the routing triggers
        // on this thread is then tagged high.
        MultiplexerCallerPriority.set(MultiplexerCallerPriority.Priority.HIGH);
        try {
            session.getReplicationStreamRouting()
                .onPartitionEvent(session, request);
        }
        finally {
            // Resets to STANDARD rather than to the value in force before the call, and does so
            // even if routing throws.
            MultiplexerCallerPriority.set(MultiplexerCallerPriority.Priority.STANDARD);
        }

        return ConcurrencyUtilities.nullCompletedFuture();
    }
}
