package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Directories from which the server loads user code.
 */
public interface UserLibrariesConfig extends Config {

    /**
     * Returns the directories in the order they were added.
     *
     * @return the directories
     */
    List<String> getDirectories();

    /**
     * Adds a directory.
     *
     * @param directory the directory
     * @throws ConfigException if the configuration is locked or the directory is blank
     */
    void addDirectory(String directory) throws ConfigException;
}
