/*
 * Holds the list of user library directories in the order they were added, with each name trimmed.
 * Directories can be added only while the config is unlocked.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.UserLibrariesConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link UserLibrariesConfig}.
 */
public final class UserLibrariesConfigImpl extends ConfigImpl implements UserLibrariesConfig {

    private final List<String> directories = new ArrayList<>();

    @Override
    public List<String> getDirectories() {
        // A copy is returned, so the caller cannot change the stored list.
        return new ArrayList<>(directories);
    }

    @Override
    public void addDirectory(String directory) throws ConfigException {
        failIfLocked();
        // The name is trimmed and must not be blank; duplicates are not checked, so the same
        // directory can appear twice.
        directories.add(checkAndTrim("User library directory", directory));
    }
}
