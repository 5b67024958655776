/*
 * Resolves the persistence and usage directories on first request, creates them on disk and caches
 * the resulting Path. A configured absolute path is used as given, and a relative one is resolved
 * against the diffusion home. With nothing configured, the default name under the home is used.
 * For example, with home /opt/d, a configured "data" gives /opt/d/data, and no setting gives
 * /opt/d/persistence. Any I/O failure surfaces as FatalStartException.
 */
package com.dortaria.diffusion.server.start;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.configuration.BootstrapConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Utility for resolving the persistence and usage directories and
 * creating folder if needed.
 */
@ThreadSafe
public class  DirectoriesImpl implements Directories {
    private final BootstrapConfig theBootstrapConfig;
    private final ServerConfig theServerConfig;
    @GuardedBy("this")
    private Path thePersistenceDirectory;
    @GuardedBy("this")
    private Path theUsageDirectory;

    /**
     * Constructor.
     * @param bootstrapConfig the config containing the diffusion home
     * @param serverConfig the server config containing the persistence
     *     directory path
     */
    public DirectoriesImpl(BootstrapConfig bootstrapConfig, ServerConfig serverConfig) {
        thePersistenceDirectory = null;
        theUsageDirectory = null;
        theBootstrapConfig = bootstrapConfig;
        theServerConfig = serverConfig;
    }

    @Override
    public synchronized Path resolvePersistenceDirectory() {
        // A null field means the directory is not resolved yet. If resolution throws, the field
        // stays null and the next call tries again.
        if (thePersistenceDirectory == null) {
            thePersistenceDirectory =
                resolveDirectory(theServerConfig.getPersistenceDirectory(), PERSISTENCE_DIRECTORY_NAME);
        }

        return thePersistenceDirectory;
    }

    @Override
    public synchronized Path resolveUsageDirectory() {
        if (theUsageDirectory == null) {
            // The system property is read only until resolution first succeeds, so later changes
            // to it are ignored.
            theUsageDirectory =
                resolveDirectory(System.getProperty(USAGE_DIRECTORY_PROPERTY),
                    USAGE_DIRECTORY_NAME);
        }

        return theUsageDirectory;
    }

    /**
     * Must run under this instance's monitor, which both synchronized callers hold.
     */
    @GuardedBy("caller")
    private Path resolveDirectory(String configuredName, String defaultName) throws FatalStartException {
        try {
            final Path path;

            if (configuredName != null) {
                // getPath turns a malformed string into an IOException so that it ends up in the
                // FatalStartException below.
                final Path configuredPath = getPath(defaultName, configuredName);
                if (configuredPath.isAbsolute()) {
                    path = configuredPath;
                } else {
                    // defaultName is passed only to word the error message; the path itself is the
                    // home resolved with the configured name.
                    path = resolvePath(theBootstrapConfig.getDiffusionHome(), defaultName, configuredName);
                }
            } else {
                path = theBootstrapConfig.getDiffusionHome().resolve(defaultName);
            }

            // Creating the directories succeeds when the directory already exists. It fails with
            // an IOException if any part of the path exists as a plain file.
            Files.createDirectories(path);
            return path;

        } catch (IOException ex) {
            throw new FatalStartException("Unable to resolve " + defaultName + " directory", ex);
        }
    }

    /**
     * The type argument appears only in the error message.
     */
    private static Path getPath(String type, String path) throws IOException {
        try {
            return Paths.get(path);
        } catch (InvalidPathException ex) {
            throw new IOException(
                "The configured " + type + " path '" + path + "' is not a valid path", ex);
        }
    }

    private static Path resolvePath(Path parent, String defaultName, String name) throws IOException {
        try {
            return parent.resolve(name);
        } catch (InvalidPathException ex) {
            throw new IOException(
                "The configured " + defaultName + " path '" + name + "' is not a valid path", ex);
        }
    }
}
