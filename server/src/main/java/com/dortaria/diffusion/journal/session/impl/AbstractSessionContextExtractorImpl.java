package com.dortaria.diffusion.journal.session.impl;

import com.dortaria.diffusion.journal.session.SessionContextExtractor;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for session context extractors. A failure to extract is logged and
 * journals an empty context rather than failing the action.
 *
 * @param <S> the session type
 */
public abstract class AbstractSessionContextExtractorImpl<S> implements SessionContextExtractor<S> {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractSessionContextExtractorImpl.class);

    @Override
    public final Map<String, Object> apply(Integer actionId, S session) {
        try {
            return doApply(actionId, session);
        }
        catch (RuntimeException ex) {
            LOG.warn("Unable to extract the journal session context of action {}", actionId, ex);
            return Collections.emptyMap();
        }
    }

    /**
     * Extracts the context.
     *
     * @param actionId the action identifier
     * @param session the session
     * @return the context
     */
    protected abstract Map<String, Object> doApply(Integer actionId, S session);
}
