package com.dortaria.diffusion.server.start;

import java.nio.file.Path;

/**
 * Utility for resolving the persistence and usage directories.
 */
public interface Directories {

    /**
     * The persistence directory name.
     */
    String PERSISTENCE_DIRECTORY_NAME = "persistence";

    /**
     * The usage directory name.
     */
    String USAGE_DIRECTORY_NAME = "usage";

    /**
     * The system property for the usage directory.
     */
    String USAGE_DIRECTORY_PROPERTY = "diffusion.usage.directory";

    /**
     * Resolve the persistence directory.
     *
     * @return the persistence directory
     *
     * @throws FatalStartException failed to resolve the persistence
     *     directory
     */
    Path resolvePersistenceDirectory() throws FatalStartException;

    /**
     * Resolve the Usage directory.
     *
     * @return the usage directory
     *
     * @throws FatalStartException failed to resolve the usage directory
     */
    Path resolveUsageDirectory() throws FatalStartException;
}
