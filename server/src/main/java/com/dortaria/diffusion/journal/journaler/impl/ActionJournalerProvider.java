package com.dortaria.diffusion.journal.journaler.impl;

import com.dortaria.diffusion.api.config.JournalConfig;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.journal.registry.JournableActionRegistry;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

import java.util.Collection;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * <p>Provides the journaler to be used by the application. The journaling can be disabled completely through the
 * journal config.</p>
 */
@Immutable
public final class ActionJournalerProvider extends ProviderAdapter {

    private static final Logger LOG = I18nLogger.getLogger(ActionJournalerProvider.class);

    private final JournalConfig journalConfig;

    /**
     * Creates a provider using a journal config.
     * @param journalConfig the config object
     */
    public ActionJournalerProvider(final JournalConfig journalConfig) {
        this.journalConfig = journalConfig;
    }

    /**
     * Provides a wired journaler.
     *
     * @param journableActionRegistry   the registry to be injected
     * @return the journaler
     */
    public ActionJournaler provide(final JournableActionRegistry journableActionRegistry) {
        // Each provide call builds a new journaler. The enabled flag, formatter and session
        // property list are read from the config at that moment.
        final ActionJournaler actionJournaler = new ActionJournalFactoryImpl().createJournaler(
            journableActionRegistry,
            journalConfig.isJournalerEnabled(),
            journalConfig.getFormatter(),
            journalConfig.getJournalSessionProperties()
        );
        // This block only logs. The guard avoids asking the registry for action names when INFO is
        // off.
        if (LOG.isInfoEnabled()) {
            boolean journalerEnabled = actionJournaler.isJournalerEnabled();
            // The word "is" or "not" fills the single argument of the enabled message.
            final String journalerEnabledWord = journalerEnabled ? "is" : "not";
            LOG.info("JOURNAL_JOURNALER_PROVIDER_ENABLED", journalerEnabledWord);
            if (journalerEnabled) {
                // The overview is logged only for an enabled journaler. It reports the type name
                // and the count of enabled actions, not the names themselves.
                Collection<String> journalingEnabledActionNames =
                    journableActionRegistry.getAllJournalingEnabledActionNames();
                LOG.info(
                    "JOURNAL_JOURNALER_PROVIDER_OVERVIEW",
                    actionJournaler.getTypeName(),
                    journalingEnabledActionNames.size()
                );
            }
        }
        return actionJournaler;
    }

}
