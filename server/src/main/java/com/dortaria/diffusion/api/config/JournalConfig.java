package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Settings of the journal that records selected actions.
 */
public interface JournalConfig extends Config {

    /**
     * Returns the journaler enabled flag.
     *
     * @return the journaler enabled flag
     */
    boolean isJournalerEnabled();

    /**
     * Returns the formatter.
     *
     * @return the formatter
     */
    String getFormatter();

    /**
     * Returns the journal session properties.
     *
     * @return the journal session properties
     */
    List<String> getJournalSessionProperties();

    /**
     * Returns the override config directory.
     *
     * @return the override config directory
     */
    String getOverrideConfigDirectory();
}
