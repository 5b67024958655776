/*
 * Holds whether topic replication is enabled, with sets of included and excluded paths, which are
 * both empty by default. Each path setter stores a sorted copy that cannot be modified, so the
 * getters return the same stable set each time, and each setter fails while the config is locked.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.TopicReplicationConfig;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implementation of {@link TopicReplicationConfig}.
 */
public final class TopicReplicationConfigImpl extends ConfigImpl implements TopicReplicationConfig {

    private boolean enabled = false;

    /**
     * Both path sets start as the shared empty set that cannot be modified.
     */
    private Set<String> includedPaths = Collections.emptySet();

    private Set<String> excludedPaths = Collections.emptySet();

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) throws ConfigException {
        failIfLocked();
        this.enabled = enabled;
    }

    @Override
    public Set<String> getIncludedPaths() {
        return includedPaths;
    }

    @Override
    public void setIncludedPaths(Set<String> includedPaths) throws ConfigException {
        failIfLocked();
        // Copying into a TreeSet sorts the paths in natural String order, drops duplicates, and
        // stops later changes to the caller's set from reaching this config. A null set or a null
        // element throws NullPointerException.
        this.includedPaths = Collections.unmodifiableSet(new TreeSet<>(includedPaths));
    }

    @Override
    public Set<String> getExcludedPaths() {
        return excludedPaths;
    }

    @Override
    public void setExcludedPaths(Set<String> excludedPaths) throws ConfigException {
        failIfLocked();
        this.excludedPaths = Collections.unmodifiableSet(new TreeSet<>(excludedPaths));
    }
}
