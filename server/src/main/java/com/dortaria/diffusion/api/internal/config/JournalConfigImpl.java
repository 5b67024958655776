/*
 * Holds the action journal settings: an on/off flag, a formatter fixed at "JSON", a list of
 * session properties, and an override directory. Only the flag and the property list have setters,
 * so getFormatter always returns "JSON". getOverrideConfigDirectory returns null, since nothing in
 * this class assigns that field.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.JournalConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of {@link JournalConfig}.
 */
public final class JournalConfigImpl extends ConfigImpl implements JournalConfig {

    private boolean journalerEnabled = false;

    private String formatter = "JSON";

    /**
     * Collections.singletonList can't be modified, so the list from getJournalSessionProperties is
     * read-only both before and after the setter runs.
     */
    private List<String> journalSessionProperties = Collections.singletonList("$none");

    private String overrideConfigDirectory;

    @Override
    public boolean isJournalerEnabled() {
        return journalerEnabled;
    }

    @Override
    public void setJournalerEnabled(boolean journalerEnabled) throws ConfigException {
        failIfLocked();
        this.journalerEnabled = journalerEnabled;
    }

    @Override
    public String getFormatter() {
        return formatter;
    }

    @Override
    public List<String> getJournalSessionProperties() {
        return journalSessionProperties;
    }

    @Override
    public void setJournalSessionProperties(List<String> journalSessionProperties) throws ConfigException {
        failIfLocked();
        // The argument is copied, then wrapped, so later changes to the caller's list don't show
        // here. A null list throws NullPointerException from the ArrayList constructor.
        this.journalSessionProperties = Collections.unmodifiableList(new ArrayList<>(journalSessionProperties));
    }

    @Override
    public String getOverrideConfigDirectory() {
        return overrideConfigDirectory;
    }
}
