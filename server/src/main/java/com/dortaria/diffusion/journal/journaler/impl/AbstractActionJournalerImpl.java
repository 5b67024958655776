package com.dortaria.diffusion.journal.journaler.impl;

import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.journal.registry.JournableActionRegistry;
import com.dortaria.diffusion.journal.session.impl.SessionPropertiesFormatter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Base for {@link ActionJournaler} implementations.
 */
@Immutable
abstract class AbstractActionJournalerImpl implements ActionJournaler {

    private final JournableActionRegistry journableActionRegistry;
    private final boolean journalerEnabled;
    private final SessionPropertiesFormatter sessionPropertiesFormatter;

    /**
     * Protected constructor.
     *
     * @param journableActionRegistry           registry that indicates if an action is enabled
     * @param journalerEnabled                  flag that indicates if this journaler should be enabled
     * @param journalSessionPropertiesList      list of session properties to be journaled
     */
    protected AbstractActionJournalerImpl(
        final JournableActionRegistry journableActionRegistry,
        final boolean journalerEnabled,
        final List<String> journalSessionPropertiesList
    ) {
        this.journableActionRegistry = journableActionRegistry;
        this.journalerEnabled = journalerEnabled;
        // The session property list is interpreted once here. The formatter chosen from it is kept
        // for the journaler's whole lifetime.
        this.sessionPropertiesFormatter = new SessionPropertiesFormatter(journalSessionPropertiesList);
    }

    @Override
    public final boolean isJournalerEnabled() {
        return journalerEnabled;
    }

    @Override
    public final boolean isJournalerAndActionJournalingEnabled(final int actionId) {
        // Both must hold. When the journaler is disabled, the registry is never consulted because
        // of short-circuit evaluation.
        return isJournalerEnabled()
            && journableActionRegistry.isActionJournalingEnabled(actionId);
    }

    @Override
    public final void journal(
        final int actionId,
        final Map<String, Object> sessionContext,
        final Map<String, ?> actionContext,
        final Map<String, Object> errorContext
    ) {
        // If the journaler or the action is disabled, the event is dropped without any log and
        // doJournal is never reached.
        if (isJournalerAndActionJournalingEnabled(actionId)) {
            journalInternal(journableActionRegistry.getJournalingEnabledActionName(actionId), sessionContext,
                actionContext, errorContext);
        }
    }

    /**
     * Constructs and then passes to the journaler.
     * @param name           the action name
     * @param sessionContext the session context
     * @param actionContext  the action context
     * @param errorContext   the error context (on failed actions only!)
     */
    private void journalInternal(
        final String name,
        final Map<String, Object> sessionContext,
        final Map<String, ?> actionContext,
        final Map<String, Object> errorContext
    ) {
        final Map<String, Object> context = new HashMap<>();
        // Epoch milliseconds taken when the record is built, not when the action started.
        context.put("timestamp", System.currentTimeMillis());
        context.put("action", name);
        context.put("session", sessionContext);
        context.put("context", actionContext);
        // A null errorContext alone marks success. An empty error map still counts as a failure,
        // and the "error" key is present only in that case.
        context.put("success", errorContext == null);
        if (errorContext != null) {
            context.put("error", errorContext);
        }
        doJournal(context);
    }

    @Override
    public Map<String, Object> formatJournableProperties(final SessionProperties sessionProperties) {
        // Unchecked cast from the formatter's Map<String, ?> to the Map<String, Object> return
        // type of the interface.
        return (Map<String, Object>) sessionPropertiesFormatter.formatJournableProperties(sessionProperties);
    }

    @Override
    public String getJournalingEnabledActionName(final int actionId) {
        return journableActionRegistry.getJournalingEnabledActionName(actionId);
    }

    /**
     * Journals the event internally.
     * @param context the context
     */
    protected abstract void doJournal(Map<String, Object> context);

}
