/*
 * Answers a session's request for its own session properties: it reads the properties of the
 * calling client, leaves out every name in EXCLUSIONS, and wraps the rest in a result that is
 * already complete when returned.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.receiver.Service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Retrieves a client's own session properties.
 */
@Immutable
public final class GetOwnSessionPropertiesService
        implements Service<Void, GetSessionPropertiesResult, InternalClient> {

    /**
     * Set of properties excluded from the result.
     */
    /* package */ static final Set<String> EXCLUSIONS = new HashSet<>(
            Arrays.asList("*U", "$Roles"));

    /**
     * The command carries no data, because the session read is always the caller itself, so there
     * is no session lookup, permission check or call to a peer.
     */
    @Override
    public CompletionStage<GetSessionPropertiesResult> onRequest(
            final InternalClient client,
            final Void command) {
        // The properties are read on the calling thread before the stage is created, so the
        // returned stage is already complete.
        return CompletableFuture.completedFuture(
                GetSessionPropertiesResult.createResult(
                        client.getSessionProperties().getAllPropertiesExcluding(
                                EXCLUSIONS)));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
