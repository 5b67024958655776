package com.dortaria.diffusion.journal.journaler;

import com.dortaria.diffusion.clients.properties.SessionProperties;

import java.util.Map;

/**
 * Records journable actions.
 */
public interface ActionJournaler {

    /**
     * @return whether journaling is enabled at all
     */
    boolean isJournalerEnabled();

    /**
     * @param actionId the action identifier
     * @return whether the journaler and journaling of the action are enabled
     */
    boolean isJournalerAndActionJournalingEnabled(int actionId);

    /**
     * Journals an action if journaling of it is enabled.
     *
     * @param actionId the action identifier
     * @param sessionContext the context of the session that performed it
     * @param actionContext the context of the action
     * @param errorContext the error, or {@code null} if the action succeeded
     */
    void journal(
        int actionId,
        Map<String, Object> sessionContext,
        Map<String, ?> actionContext,
        Map<String, Object> errorContext);

    /**
     * @return the name of the journal format
     */
    String getTypeName();

    /**
     * @param sessionProperties session properties
     * @return the properties configured for the journal
     */
    Map<String, Object> formatJournableProperties(SessionProperties sessionProperties);

    /**
     * @param actionId the action identifier
     * @return the name of the action if its journaling is enabled, otherwise {@code null}
     */
    String getJournalingEnabledActionName(int actionId);
}
