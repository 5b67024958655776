package com.dortaria.diffusion.journal.journaler.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.journal.registry.JournableActionRegistry;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * An implementation of {@link ActionJournaler} that produces the action journals as
 * a JSON string.
 *
 */
@Immutable
final class ActionJournalerJsonImpl extends AbstractActionJournalerImpl {
    /**
     * The name reported by getTypeName.
     */
    static final String JSON_TYPE_NAME = "json";

    private static final Logger LOG = I18nLogger.getLogger(ActionJournalerJsonImpl.class);
    private final ObjectMapper objectMapper;

    /**
     * Factory create a journaler that uses {@link ObjectMapper} to generate the JSON strings.
     *
     * @param journableActionRegistry The journable action registry
     * @param journalerEnabled The flag for the journaler enabled
     * @param journalSessionProperties when end journaling, the session properties to be included
     *
     * @return The ActionJournaler
     */
    public static ActionJournaler createJournaler(
        final JournableActionRegistry journableActionRegistry,
        final boolean journalerEnabled,
        List<String> journalSessionProperties) {

        // Each journaler built here gets its own default ObjectMapper.
        return createJournaler(journableActionRegistry, journalerEnabled, journalSessionProperties, new ObjectMapper());
    }

    /**
     * Factory create a journaler that uses {@link ObjectMapper} to generate the JSON strings.
     *
     * @param journableActionRegistry The journable action registry
     * @param journalerEnabled The flag for the journaler enabled
     * @param journalSessionProperties when end journaling, the session properties to be included
     * @param objectMapper The mapper used to generate the JSON strings
     *
     * @return The ActionJournaler
     */
    public static ActionJournaler createJournaler(
        final JournableActionRegistry journableActionRegistry,
        final boolean journalerEnabled,
        List<String> journalSessionProperties,
        final ObjectMapper objectMapper) {

        return new ActionJournalerJsonImpl(journableActionRegistry, journalerEnabled, journalSessionProperties, objectMapper);
    }

    private ActionJournalerJsonImpl(
            final JournableActionRegistry journableActionRegistry,
            final boolean journalerEnabled,
            List<String> journalSessionProperties,
            final ObjectMapper objectMapper) {
        super(journableActionRegistry, journalerEnabled, journalSessionProperties);
        this.objectMapper = objectMapper;
    }

    /**
     * Journals go only to the trace log. When trace is off the context is never serialized, so a
     * busy server pays nothing for it.
     */
    @Override
    protected void doJournal(final Map<String, Object> context) {
        try {
            if (LOG.isTraceEnabled()) {
                LOG.trace("JOURNAL_JOURNALER_JOURNAL", objectMapper.writeValueAsString(context));
            }
        } catch(JsonProcessingException e) {
            LOG.warn("JOURNAL_JOURNALER_TRANSFORM_JSON_FAILED", e);
        }
    }

    @Override
    public String getTypeName() {
        return JSON_TYPE_NAME;
    }
}
