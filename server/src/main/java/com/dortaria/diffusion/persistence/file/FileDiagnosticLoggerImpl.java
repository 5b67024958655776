/*
 * Writes the bytes of a topic value to a new .dump file in a "dumps" subdirectory of the
 * persistence directory. If there is no persistence directory, or the write fails, the bytes go to
 * a warning log line as hex instead. Before each dump the directory is tidied: once it holds more
 * than 50 regular files, those last modified over seven days ago are deleted. A tidying problem
 * only logs a warning and never stops the dump.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.file.logging.FileDiagnosticLogger;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.utils.string.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Implementation of {@link FileDiagnosticLogger}
 *
 */
public final class FileDiagnosticLoggerImpl implements FileDiagnosticLogger {

    private static final Logger LOG = I18nLogger.getLogger(FileDiagnosticLoggerImpl.class);

    /**
     * Null when no persistence directory is resolved; dumpTopicValue then skips the file and logs
     * the value as hex.
     */
    private final Path persistenceDirectoryPath;

    /**
     * @param directories directory configuration
     */
    public FileDiagnosticLoggerImpl(Directories directories) {
        persistenceDirectoryPath = directories.resolvePersistenceDirectory();
    }

    @Override
    public void dumpTopicValue(String path, IBytes value) {
        // A null or zero-length value has nothing to dump, so only a warning naming the path is
        // logged.
        if (value == null || value.length() == 0) {
            LOG.warn("INVALID_TOPIC_VALUE_NULL", path);
            return;
        }

        if (persistenceDirectoryPath != null) {
            try {
                Path dir = Files.createDirectories(persistenceDirectoryPath.resolve("dumps"));
                // Tidying runs before the new file is created, so the file written by this call is
                // never a candidate for deletion in the same call.
                tryTidyingDumpDirectory(dir);
                // The topic path becomes the temp-file prefix: slashes turn into underscores,
                // every other character outside letters, digits and underscore is dropped, and the
                // result is cut to 32 characters, e.g. "a/b-c" gives "a_bc"; createTempFile adds a
                // unique part so repeated dumps of one path do not clash.
                String prefix = path.replace("/", "_").replaceAll("[^a-zA-Z0-9_]", "");
                prefix = prefix.substring(0, Math.min(prefix.length(), 32));
                Path dumpFile = Files.createTempFile(dir, prefix, ".dump");
                Files.write(dumpFile, value.toByteArrayInternal());
                LOG.info("INVALID_TOPIC_VALUE_DUMPED", path, dumpFile);
                return;
            } catch (IOException ex) {
                // After a failed write the method falls through to the hex logging below, so the
                // bytes are still recorded.
                LOG.error("INVALID_TOPIC_VALUE_DUMP_FAILED", path, ex);
            }
        }

        // Reached only without a persistence directory or after a failed write; the guard avoids
        // building the hex string when warnings are off, and the builder is sized at two
        // characters per byte.
        if (LOG.isWarnEnabled()) {
            StringBuilder hexTopicValue = new StringBuilder(value.length() * 2);
            byte[] bytes = value.toByteArrayInternal();
            StringUtils.appendHex(hexTopicValue, bytes, 0, bytes.length);
            LOG.warn("DUMPED_INVALID_TOPIC_VALUE", hexTopicValue.toString());
        }
    }

    private static void tryTidyingDumpDirectory(Path dir) {
        try {
            tidyOldFiles(dir);
        } catch (IOException | SecurityException ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("UNABLE_TO_TIDY_DIRECTORY", dir, ex.getMessage());
            }
        }
    }

    private static void tidyOldFiles(Path dir) throws IOException {
        final long numFiles;
        // Depth 1 visits the directory itself and its direct entries; the isRegularFile filter
        // drops the directory and any subdirectories from the count.
        try (Stream<Path> files = Files.walk(dir, 1)) {
            numFiles = files.filter(Files::isRegularFile).count();
        }

        // With 50 or fewer files nothing is deleted however old; for example 51 files triggers the
        // age check on every file.
        if (numFiles <= 50) {
            return;
        }

        // Tidy files that are older than 1 week
        final Instant lastWeek = Instant.now().minus(7, ChronoUnit.DAYS);
        try (Stream<Path> files = Files.walk(dir, 1)) {
            files.filter(Files::isRegularFile)
                .filter(path -> {
                    try {
                        // A file whose modified time cannot be read is kept, and the warning uses
                        // the same key as a failed delete.
                        return Files.getLastModifiedTime(path).toInstant().isBefore(lastWeek);
                    } catch (IOException ex) {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn("UNABLE_TO_DELETE_FILE", path, ex.getMessage());
                        }
                        return false;
                    }
                })
                .forEach(path -> {
                    try {
                        // A failed delete is logged and the loop carries on with the remaining
                        // files.
                        Files.delete(path);
                    } catch (IOException ex) {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn("UNABLE_TO_DELETE_FILE", path, ex.getMessage());
                        }
                    }
                });
        }
    }
}
