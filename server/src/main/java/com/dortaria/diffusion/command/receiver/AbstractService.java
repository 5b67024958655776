package com.dortaria.diffusion.command.receiver;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * A {@link Service} whose handler may throw: an exception thrown by {@link #safeOnRequest}
 * fails the returned stage.
 *
 * @param <C> the request type
 * @param <R> the response type
 * @param <S> the session type
 */
public abstract class AbstractService<C, R, S> implements Service<C, R, S> {

    @Override
    public final CompletionStage<R> onRequest(S session, C request) {
        try {
            return safeOnRequest(session, request);
        }
        catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Handles a request.
     *
     * @param session the session that sent the request
     * @param request the request
     * @return a stage that completes with the response
     * @throws Exception if the request fails
     */
    protected abstract CompletionStage<R> safeOnRequest(S session, C request) throws Exception;

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
