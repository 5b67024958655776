/*
 * Service that forwards a serialised-key removal from a replication session to that session's
 * stream routing. It then completes the request at once.
 */
package com.dortaria.diffusion.replication.streams.inbound;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Handles requests to remove a serialised object.
 */
@Immutable
public final class RemoveSerialisedObjectService implements Service<SerialisedKey, Void, ReplicationSession> {
    @Override
    public CompletionStage<Void> onRequest(ReplicationSession session, SerialisedKey request) {
        // Routing applies the removal only if this stream owns partition 0. Either way the request
        // is answered the same.
        session.getReplicationStreamRouting().onRemoveSerialisedObject(session, request);
        return ConcurrencyUtilities.nullCompletedFuture();
    }
}
