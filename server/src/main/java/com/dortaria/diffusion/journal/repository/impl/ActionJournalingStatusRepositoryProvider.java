package com.dortaria.diffusion.journal.repository.impl;

import com.dortaria.diffusion.api.config.JournalConfig;
import com.dortaria.diffusion.journal.repository.ActionJournalingStatusRepository;
import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

import net.jcip.annotations.Immutable;

/**
 * The provider for creating the repository.
 */
@Immutable
public final class ActionJournalingStatusRepositoryProvider extends ProviderAdapter {

    private final JournalConfig journalConfig;
    /**
     * Used only when the journal config gives no override directory.
     */
    private final String defaultConfigDirectory;

    /**
     * Feed the config object via DI.
     *
     * @param journalConfig the journal config
     * @param defaultConfigDirectory default config dir path
     */
    public ActionJournalingStatusRepositoryProvider(
        final JournalConfig journalConfig,
        final String defaultConfigDirectory
    ) {
        this.journalConfig = journalConfig;
        this.defaultConfigDirectory = defaultConfigDirectory;
    }

    /**
     * Provides a constructed repository.
     *
     * @return the repository
     */
    public ActionJournalingStatusRepository provide() {
        // A new repository is created per call, so the properties file is read again each time
        // provide runs.
        return ActionJournalingStatusRepositoryImpl.createRepository(
            journalConfig.isJournalerEnabled(),
            defaultConfigDirectory,
            journalConfig.getOverrideConfigDirectory()
        );
    }

}
