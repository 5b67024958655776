package com.dortaria.diffusion.metrics;

/**
 * Counters of the requests, responses and errors of one service in one
 * direction.
 *
 * @param <S> the session type
 */
public interface ServiceCounters<S> {

    /**
     * Count a request.
     *
     * @param session the session making the request, or null
     */
    void incrementRequests(S session);

    /**
     * Count a response.
     */
    void incrementResponses();

    /**
     * Count an error.
     */
    void incrementErrors();
}
