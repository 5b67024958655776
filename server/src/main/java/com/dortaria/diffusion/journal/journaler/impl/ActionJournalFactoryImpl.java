package com.dortaria.diffusion.journal.journaler.impl;

import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.journal.registry.JournableActionRegistry;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Creates the journaler for a configured journal format.
 */
@Immutable
public final class ActionJournalFactoryImpl {

    /**
     * Creates a journaler.
     *
     * @param journableActionRegistry the registry of enabled actions
     * @param journalerEnabled whether journaling is enabled
     * @param formatter the journal format; {@code null} selects JSON
     * @param journalSessionProperties the session properties to journal
     * @return a journaler that does nothing if journaling is disabled
     * @throws IllegalArgumentException if the format is unknown
     */
    public ActionJournaler createJournaler(
        JournableActionRegistry journableActionRegistry,
        boolean journalerEnabled,
        String formatter,
        List<String> journalSessionProperties) {

        if (!journalerEnabled) {
            return new ActionJournalerNullImpl();
        }
        if (formatter == null || ActionJournalerJsonImpl.JSON_TYPE_NAME.equalsIgnoreCase(formatter)) {
            return ActionJournalerJsonImpl.createJournaler(journableActionRegistry, true, journalSessionProperties);
        }
        throw new IllegalArgumentException("Unknown journal formatter: " + formatter);
    }
}
