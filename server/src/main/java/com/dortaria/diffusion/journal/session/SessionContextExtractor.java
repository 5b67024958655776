package com.dortaria.diffusion.journal.session;

import java.util.Map;

/**
 * Extracts the journal context of a session.
 *
 * @param <S> the session type
 */
@FunctionalInterface
public interface SessionContextExtractor<S> {

    /**
     * @param actionId the action identifier
     * @param session the session
     * @return the context to journal, never null
     */
    Map<String, Object> apply(Integer actionId, S session);
}
