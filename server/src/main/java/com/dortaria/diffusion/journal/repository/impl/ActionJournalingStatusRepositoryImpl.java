/*
 * Builds a read-only map from action names to journaling on/off flags, loaded from a properties
 * file in a config directory. createRepository skips loading altogether when the journaler is
 * disabled and otherwise picks the directory, with a non-null override taking precedence over the
 * default. createRepositoryInternal resolves the file, reads it and turns each value into a
 * boolean. A missing or unreadable file is logged rather than thrown, and the repository is still
 * built.
 */
package com.dortaria.diffusion.journal.repository.impl;

import com.dortaria.diffusion.journal.repository.ActionJournalingStatusRepository;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Implementation of a journaling status repository using properties.
 */
@Immutable
final class ActionJournalingStatusRepositoryImpl implements ActionJournalingStatusRepository {

    private static final Logger LOG = I18nLogger.getLogger(ActionJournalingStatusRepositoryImpl.class);
    private static final String PROPERTIES_FILENAME = "journaling-status.properties";

    private final Map<String, Boolean> statusMapping;

    /**
     * Factory method for creating the repository.
     *
     * @param journalerEnabled the journaler is enabled
     * @param defaultConfigDirectory the default config directory
     * @param optionalOverrideConfigDirectory the optional override directory
     * @return the repository
     */
    public static ActionJournalingStatusRepository createRepository(
        final boolean journalerEnabled,
        final String defaultConfigDirectory,
        final String optionalOverrideConfigDirectory
    ) {
        // With journaling off the file is never touched, so callers see no statuses at all.
        if (!journalerEnabled) {
            return new ActionJournalingStatusRepositoryImpl(Collections.emptyMap());
        }

        final String configDirectory;
        // Any non-null override replaces the default; its existence is only checked later, through
        // the file lookup.
        if (optionalOverrideConfigDirectory == null) {
            configDirectory = defaultConfigDirectory;
        } else {
            configDirectory = optionalOverrideConfigDirectory;
        }

        return createRepositoryInternal(configDirectory);
    }

    private static ActionJournalingStatusRepository createRepositoryInternal(final String directory) {
        final File file = new File(directory, PROPERTIES_FILENAME);
        // An absent file is normal, not an error, and yields an empty repository after an info
        // log.
        final boolean exists = Files.exists(file.toPath());
        if (!exists) {
            if (LOG.isInfoEnabled()) {
                LOG.info("JOURNAL_STATUS_REPOSITORY_FILE_NOT_FOUND", file.getAbsolutePath());
            }
            return new ActionJournalingStatusRepositoryImpl(Collections.emptyMap());
        }
        final Map<String, Boolean> statusMapping = new HashMap<>();
        try (final Reader reader = Files.newBufferedReader(file.toPath())) {
            final Properties properties = new Properties();
            properties.load(reader);
            for (final String name : properties.stringPropertyNames()) {
                // parseBoolean gives true only for "true" in any letter case, so values such as
                // "yes" or "1" become false.
                final boolean value = Boolean.parseBoolean(properties.getProperty(name));
                statusMapping.put(name, value);
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug(
                    "Journaling status file: {} found and {} mappings loaded",
                    file.getAbsolutePath(),
                    statusMapping.size()
                );
            }
        } catch (IOException e) {
            // The repository is still built after the warning; because load runs before any put, a
            // failure inside load leaves the map empty.
            if (LOG.isWarnEnabled()) {
                LOG.warn("JOURNAL_STATUS_REPOSITORY_LOAD_FAILED", file.getAbsolutePath(), e);
            }
        }

        return new ActionJournalingStatusRepositoryImpl(statusMapping);
    }

    private ActionJournalingStatusRepositoryImpl(final Map<String, Boolean> statusMapping) {
        this.statusMapping = statusMapping;
    }

    @Override
    public Map<String, Boolean> findAllJournalingStatuses() {
        // Callers get a read-only view, and nothing in the class changes the map after
        // construction.
        return Collections.unmodifiableMap(statusMapping);
    }

}
