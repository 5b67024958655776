package com.dortaria.diffusion.journal.command.impl;

import com.dortaria.diffusion.journal.command.CommandContextExtractor;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for command context extractors. A failure to extract is logged and
 * journals an empty context rather than failing the command.
 *
 * @param <C> the command type
 */
public abstract class AbstractCommandContextExtractorImpl<C> implements CommandContextExtractor<C> {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractCommandContextExtractorImpl.class);

    @Override
    public final Map<String, Object> apply(Integer actionId, C command) {
        try {
            return doApply(actionId, command);
        }
        catch (RuntimeException ex) {
            LOG.warn("Unable to extract the journal context of action {}", actionId, ex);
            return Collections.emptyMap();
        }
    }

    /**
     * Extracts the context.
     *
     * @param actionId the action identifier
     * @param command the command
     * @return the context
     */
    protected abstract Map<String, Object> doApply(Integer actionId, C command);
}
