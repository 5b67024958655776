/*
 * Answers every ping with the same completed response, whatever the session or request.
 */
package com.dortaria.diffusion.command.commands.ping;

import com.dortaria.diffusion.command.receiver.Service;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Answers pings.
 */
@Immutable
public final class PingService implements Service<PingRequest, PingResponse, Object> {

    /**
     * Built once and returned to every caller, so answering a ping creates no new future.
     */
    private static final CompletableFuture<PingResponse> RESPONSE =
        CompletableFuture.completedFuture(PingResponse.PING_RESPONSE);

    @Override
    public CompletionStage<PingResponse> onRequest(Object session, PingRequest request) {
        return RESPONSE;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
