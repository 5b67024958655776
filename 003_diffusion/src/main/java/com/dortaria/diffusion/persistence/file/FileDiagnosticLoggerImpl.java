/*
 * Writes the bytes of a topic value to a dump file in a "dumps" subdirectory of the persistence
 * directory. If no directory is resolved or the write fails, it logs the bytes as hex instead.
 * Before each dump the directory is pruned: once it holds more than 50 regular files, files last
 * modified more than seven days ago are deleted. A pruning failure is logged as a warning and
 * never stops the dump.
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
 * The diagnostic logger for persistence-related errors.
 *
 */
public final class FileDiagnosticLoggerImpl implements FileDiagnosticLogger {
    private static final Logger LOG = I18nLogger.getLogger(FileDiagnosticLoggerImpl.class);

    /**
     * Resolved once at construction; when null, no file is written and only the hex warning below
     * is produced.
     */
    private final Path persistenceDirectoryPath;

    /**
     * Constructor.
     * @param directories The server's directory resolver.
     */
    public FileDiagnosticLoggerImpl(Directories directories) {
        this.persistenceDirectoryPath = directories.resolvePersistenceDirectory();
    }

    @Override
    public void dumpTopicValue(String topicPath, IBytes value) {
        // A null or zero-length value gives just this warning: no dump file and no hex output.
        if (value == null || value.length() == 0) {
            LOG.warn("Empty value provided for topic " + topicPath);
            return;
        }
        if (persistenceDirectoryPath != null) {
            try {
                // createDirectories does not fail if the directory already exists, so every call
                // can run it.
                Path dumpsDir = Files.createDirectories(persistenceDirectoryPath.resolve("dumps"));
                // Pruning runs before the new file is created, so the dump written on this call is
                // never counted or deleted by it.
                tryTidyingDumpDirectory(dumpsDir);

                // Limit file name to 32 chars, including a _ char to replace /
                String safePrefix = topicPath.replace("/", "_").replaceAll("[^a-zA-Z0-9_]", "");
                // createTempFile adds a generated part between prefix and ".dump", so topics that
                // share a truncated prefix get separate files.
                Path tempFile = Files.createTempFile(dumpsDir, safePrefix.substring(0, Math.min(safePrefix.length(), 32)), ".dump");
                Files.write(tempFile, value.toByteArrayInternal());

                LOG.info("INVALID_TOPIC_VALUE_DUMPED", topicPath, tempFile);
                // Returning here means the hex fallback below runs only when there is no directory
                // or an IOException was caught.
                return;
            } catch (IOException ioe) {
                LOG.error("INVALID_TOPIC_VALUE_DUMP_FAILED", topicPath, ioe);
            }
        }
        // The guard skips building the hex text, two characters per byte, when warn logging is
        // off.
        if (LOG.isWarnEnabled()) {
            StringBuilder buf = new StringBuilder(value.length() * 2);
            byte[] valueAsArray = value.toByteArrayInternal();
            StringUtils.appendHex(buf, valueAsArray, 0, valueAsArray.length);
            LOG.warn(buf.toString());
        }
    }

    /**
     * Any IOException or SecurityException from pruning becomes a warning, so the caller goes on
     * to write the dump.
     */
    private static void tryTidyingDumpDirectory(Path dumpsDir) {
        try {
            tidyOldFiles(dumpsDir);
        } catch (IOException | SecurityException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Unable to tidy dumps directory {} : {}", dumpsDir, e.getMessage());
            }
        }
    }

    private static void tidyOldFiles(Path dumpsDir) throws IOException {
        long fileCount;
        // Depth 1 lists the directory and its direct entries; the directory itself is dropped by
        // isRegularFile. The stream is closed by try-with-resources because Files.walk keeps the
        // directory open.
        try (Stream<Path> files = Files.walk(dumpsDir, 1)) {
            fileCount = files.filter(Files::isRegularFile)
                .count();
        }
        // Up to 50 files, nothing is deleted; with 51, the age check runs, and it may still delete
        // nothing if every file is newer than seven days.
        if (fileCount <= 50) {
            return;
        }

        final Instant threshold = Instant.now().minus(7L, ChronoUnit.DAYS);
        // The directory is walked again, so the files checked here can differ from those counted
        // above.
        try (Stream<Path> files = Files.walk(dumpsDir, 1)) {
             files.filter(Files::isRegularFile)
                .filter(path -> {
                    try {
                        return Files.getLastModifiedTime(path).toInstant()
                            .isBefore(threshold);
                    } catch (IOException e) {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn("Failed to get file details for {} - unable to delete : {}", path, e.getMessage());
                        }
                    }
                    // A file whose modification time cannot be read is kept.
                    return false;
                })
                .forEach(path -> {
                    // A failed delete is logged and the loop moves on to the next file.
                    try {
                        Files.delete(path);
                    } catch (IOException e) {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn("Failed to delete file {} ; {}", path, e.getMessage());
                        }
                    }
                });
        }
    }
}
