package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * The service used by the client session to route the {@link
 * SetTopicDetailsLevelRequest}.
 * <p/>
 *
 */
@Immutable
public final class SetTopicDetailsLevelService implements
        Service<SetTopicDetailsLevelRequest, Void, ClientSession> {

    /**
     * Acknowledges the request with an already completed null result, so the caller sees success
     * while the session is left as it was.
     */
    @Override
    public CompletionStage<Void> onRequest(
            ClientSession client,
            SetTopicDetailsLevelRequest request) {
        // For the moment do nothing.

        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public String toString() {
        // Only the simple class name; this service has no fields to show.
        return this.getClass().getSimpleName();
    }
}
