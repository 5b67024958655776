package com.dortaria.diffusion.command.receiver;

import java.util.concurrent.CompletionStage;

/**
 * A service that handles requests of one kind and answers each with a response.
 *
 * @param <C> the request type
 * @param <R> the response type
 * @param <S> the type of the session that sends the request
 */
@FunctionalInterface
public interface Service<C, R, S> {

    /**
     * Handles a request.
     *
     * @param session the session that sent the request
     * @param request the request
     * @return a stage that completes with the response, or exceptionally if the request failed
     */
    CompletionStage<R> onRequest(S session, C request);
}
