/*
 * Keeps usage files in "active" and "archive" subdirectories of the server's usage directory, both
 * created by the constructor. Writers are opened in the active directory, and archiving moves a
 * file atomically into the archive directory under the same name. Recovery checks each regular
 * file left in the active directory. A valid file is archived. A file with no lines, or only a
 * header line, is deleted. A file that fails validation is archived with an "_Invalid" suffix. The
 * public methods are synchronized on the instance, so recovery, writer creation and archiving
 * never overlap.
 */
package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.server.start.FatalStartException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Manages the usage files.
 */
@ThreadSafe
final class UsageFilesImpl implements UsageFiles {
    private static final Logger LOG = I18nLogger.getLogger(UsageFilesImpl.class);

    private final Path theActiveDirectory;
    private final Path theArchiveDirectory;

    /**
     * Constructor.
     * @param directories the server directories
     */
    UsageFilesImpl(Directories directories) {
        Path usageDirectory = directories.resolveUsageDirectory();
        theActiveDirectory = usageDirectory.resolve("active");
        theArchiveDirectory = usageDirectory.resolve("archive");
        try {
            Files.createDirectories(theActiveDirectory);
            Files.createDirectories(theArchiveDirectory);
        }
        catch (IOException e) {
            // Without both directories no usage file can be written or archived, so the failure is
            // raised as a fatal start error.
            throw new FatalStartException("Unable to create usage directories", e);
        }
    }

    @Override
    public synchronized void recoverActiveDirectory() {
        listFiles(theActiveDirectory).forEach(file -> {
            Path fileName = file.getFileName();
            try {
                // validate returns false only for a file with no lines or just a header, and
                // throws IOException for a bad header or footer or for a read error.
                if (UsageFileValidator.validate(file)) {
                    archiveFile(file, theArchiveDirectory.resolve(fileName));
                }
                else {
                    deleteEmptyActiveFile(file);
                }
            }
            catch (IOException e) {
                LOG.warn("USAGE_FILE_INVALID", fileName);
                // The suffix keeps a rejected file apart from good archives. For example, a bad
                // "usage_7" becomes "usage_7_Invalid".
                archiveFile(file, theArchiveDirectory.resolve(fileName.toString() + "_Invalid"));
            }
        });
    }

    @Override
    public synchronized UsageFileWriter createActiveFileWriter(String fileName) throws IOException {
        // A new writer is created for each call, in the active directory, using the name the
        // caller supplies.
        return new UsageFileWriterImpl(theActiveDirectory, fileName, 10485760);
    }

    @Override
    public synchronized void archiveActiveFile(UsageFileWriter fileWriter) {
        archiveFile(fileWriter.getPath(), theArchiveDirectory.resolve(fileWriter.getFileName()));
    }

    private static void archiveFile(Path sourceFile, Path archiveFile) {
        try {
            // A move failure, including a file system that cannot move atomically, is only logged,
            // so the file stays in the active directory and recovery goes on with the next file.
            Files.move(sourceFile, archiveFile, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (IOException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("USAGE_FILE_ARCHIVE_FAILED", sourceFile.getFileName(), e);
            }
        }
    }

    private static void deleteEmptyActiveFile(Path file) {
        try {
            Files.delete(file);
        }
        catch (IOException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("USAGE_FILE_DELETE_EMPTY_FAILED", file.getFileName(), e);
            }
        }
    }

    /**
     * Subdirectories and other non-regular entries are skipped. If listing fails, an empty list is
     * returned, so recovery then does nothing. The try-with-resources block closes the directory
     * stream that Files.list opens.
     */
    static List<Path> listFiles(Path directory) {
        try (final Stream<Path> fileStream = Files.list(directory)) {
            return fileStream
                .filter(Files::isRegularFile)
                .collect(Collectors.toList());
        }
        catch (IOException e) {
            LOG.warn("USAGE_FILES_LIST_FAILED", e);
            return Collections.emptyList();
        }
    }
}
