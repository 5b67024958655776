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
     * Sets the journaler enabled flag.
     *
     * @param journalerEnabled the journaler enabled flag
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setJournalerEnabled(boolean journalerEnabled) throws ConfigException;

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
     * Sets the journal session properties.
     *
     * @param journalSessionProperties the journal session properties
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setJournalSessionProperties(List<String> journalSessionProperties) throws ConfigException;

    /**
     * Returns the override config directory.
     *
     * @return the override config directory
     */
    String getOverrideConfigDirectory();
}
