package com.dortaria.diffusion.server.security.persistence.store;

import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.security.persistence.dsl.DSLWriterException;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A store file on disk. Operations on this object are thread safe.
 * <p>
 * The (persisted) attributes of principals in the file are stored in a 'command format', implemented by the command
 * domain specific language (DSL).
 * <p>
 * A store file supports three main file operations:
 * <ol>
 * <li>Reading the file, i.e. interpreting it as a sequence of commands.</li>
 * <li>Appending content to the file, typically encoding one or more commands.</li>
 * <li>Backing up the current file and replacing it with one or more commands within a coherent set, perhaps replacing
 * existing commands.</li>
 * </ol>
 * When replacing the store file it is necessary to keep a backup copy until changes have been persisted successfully.
 * A 'backup' file is maintained in the same location as the user store file. When replacing the store file its previous
 * content is removed from the filesystem and renamed as the backup file. A new store file is then created with the
 * replacement content. When this has been successfully saved the backup file is removed. In the case of an error
 * writing any replacement content the backup file is reverted back to the store file. Should any errors persist then
 * reading a store file will detect an existing backup file and will fail until it has manually been repaired.
 * <p>
 * If the store file cannot be written it is treated as read only: it can still be read in, but no persistence changes
 * are written to it.
 *
 */
@ThreadSafe
public final class StoreFileImpl implements StoreFile {

    private static final Logger LOG = I18nLogger.getLogger(StoreFileImpl.class);

    /**
     * Boot configuration.
     */
    private final BootstrapConfig theBootstrapConfig;

    /**
     * The file name.
     */
    private final String theFileName;

    /**
     * The file to read/write.
     */
    private final Path theFilePath;

    /**
     * The backup file.
     */
    private final Path theBackupPath;

    /**
     * Flag to indicate if the store file was last found to be read only.
     */

    private volatile boolean wasReadOnly = false;

    /**
     * Constructor.
     *
     * @param bootstrapConfig the configuration
     * @param directories the directories
     * @param fileName the store file name
     */
    public StoreFileImpl(BootstrapConfig bootstrapConfig, Directories directories, String fileName) {
        this.theBootstrapConfig = bootstrapConfig;

        final Path persistenceDir = directories.resolvePersistenceDirectory();
        this.theFileName = fileName;
        this.theFilePath = persistenceDir.resolve(theFileName);
        // The backup lives beside the store file. For example, "users.store" gets the backup
        // "Backupusers.store".
        this.theBackupPath = persistenceDir.resolve(backupFileName(theFileName));
    }

    @Override
    public <M> Optional<M> read(Parser<M> parser) {
        // Files still in the etc directory are moved in first, so a backup left there is also
        // caught by the check below.
        moveFilesFromEtc();

        // A leftover backup means an earlier replace did not finish. Reads keep failing until it
        // is removed by hand.
        if (Files.exists(theBackupPath)) {
            LOG.error("SECURITY_STORE_FILE_RECOVERY_REQUIRED", theFileName, theBackupPath);
            throw new StoreException
                (theBackupPath + " exists: recovery required");
        }
        // A missing store is not an error; callers get an empty result.
        if (Files.notExists(theFilePath)) {
            LOG.warn("STORE_NOT_FOUND", theFileName);
            return Optional.empty();
        }
        try (BufferedReader reader = Files.newBufferedReader(theFilePath, CharsetUtils.UTF8)) {
            return Optional.of(parser.parse(reader));
        }
        catch (IOException ex) {
            LOG.error("SECURITY_STORE_READ_FAILURE", theFileName, ex);
            throw new StoreException("Error reading " + theFilePath, ex);
        }
    }

    private void moveFilesFromEtc() {
        final Path etc = theBootstrapConfig.getEtcDirectory();
        moveIfExists(etc.resolve(theFileName), theFilePath);
        moveIfExists(etc.resolve(backupFileName(theFileName)), theBackupPath);
    }

    private static void moveIfExists(Path source, Path destination) {
        // An existing destination is never overwritten. If both copies exist, the one in the
        // persistence directory wins and the etc copy stays.
        if (Files.notExists(destination) && Files.exists(source)) {
            try {
                Files.move(source, destination);
            }
            catch (IOException e) {
                throw new StoreException("Unable to move " + source + " to " + destination, e);
            }
        }
    }

    /**
     * Logs if the store is currently read only.
     */
    private void logReadOnly() {
        // The warning is logged once per transition to read only. If warn logging is disabled, the
        // flag stays false and the later writable message is not logged either.
        if (!wasReadOnly && LOG.isWarnEnabled()) {
            LOG.warn("SECURITY_STORE_READ_ONLY", theFilePath);
            wasReadOnly = true;
        }
    }



    /**
     * Try and create the store file.
     *
     * @return true if the store file was created
     */
    private boolean tryCreateStoreFile() {
        try {
            // createFile fails if the file already exists or cannot be created. Any failure is
            // treated as read only, not as an error.
            Files.createFile(theFilePath.toAbsolutePath());
            return true;
        }
        catch (IOException | SecurityException e) {
            logReadOnly();
            return false;
        }
    }

    /**
     * Check if it's possible write to the store file.
     *
     * @return true if the store file can be written
     */
    private boolean tryWriteStoreFile() {
        // A directory at the store path is a configuration error, so it throws instead of falling
        // back to read only.
        if (theFilePath.toFile().isDirectory()) {
            throw new StoreException("The store file is a directory, unable to write.");
        }
        try {
            if (!Files.isWritable(theFilePath.toAbsolutePath())) {
                logReadOnly();
                return false;
            }
            // This logs once when write access returns after the store was found read only.
            if (wasReadOnly) {
                LOG.info("SECURITY_STORE_WRITABLE", theFilePath);
                wasReadOnly = false;
            }
            return true;
        }
        catch (SecurityException e) {
            logReadOnly();
            return false;
        }
    }

    /**
     * Returns true if the store's file has writeable permissions.
     *
     * @return true if the store can be written to.
     */
    private boolean hasWritePermission() {
        // Creating a missing file both tests write access and gives replace an existing file to
        // move to the backup.
        if (!Files.exists(theFilePath.toAbsolutePath())) {
            return tryCreateStoreFile();
        } else {
            return tryWriteStoreFile();
        }
    }

    /**
     * Replace the store file with the output of the given {@link CommandScript}, keeping a backup copy of the
     * previous file until the write has succeeded.
     *
     * @param serialiser the serialiser
     * @param tap Applied to the writer used to serialise the new file. Can be used to add extra surrounding text.
     * @throws StoreException If there is an issue.
     */
    @Override
    public void replace(CommandScript serialiser, UnaryOperator<Appendable> tap) throws StoreException {
        if (hasWritePermission()) {
            try {
                // The move fails if a backup already exists. The previous content is now only in
                // the backup until the write below succeeds.
                Files.move(theFilePath, theBackupPath);
            } catch (IOException ex) {
                throw new StoreException("Unable to backup store file " + theFilePath, ex);
            }

            try (BufferedWriter writer = Files.newBufferedWriter(theFilePath, CharsetUtils.UTF8)) {
                serialiser.serialiseToAppendable(tap.apply(writer));
                // The backup is deleted only after the whole script has been serialised without
                // error.
                writer.flush();
                Files.delete(theBackupPath);
            } catch (IOException | DSLWriterException e) {
                try {
                    // REPLACE_EXISTING overwrites the partial new file. If the restore fails, it
                    // is only logged; the write error is still thrown, and the remaining backup
                    // blocks the next read.
                    Files.move(theBackupPath, theFilePath, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    LOG.error("SECURITY_STORE_FILE_RECOVERY_ERROR", theFileName, ex);
                }
                throw new StoreException("Failed to write store " + theFilePath, e);
            }
        }
        else {
            // Read only: serialise without writing the file or performing the backup operation.
            serialiser.serialiseToAppendable(tap.apply(NullAppendable.INSTANCE));
        }
    }

    @Override
    public void append(String content) throws StoreException {
        // When the store is read only, the content is dropped without an exception.
        if (hasWritePermission()) {
            try (SeekableByteChannel channel = Files.newByteChannel(theFilePath, StandardOpenOption.APPEND)) {
                // The end of the file is recorded before writing, so a failed write can be
                // truncated back and leave no partial command.
                final long position = channel.position();
                final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(Channels.newOutputStream(channel),
                    CharsetUtils.UTF8));
                try {
                    writer.write(content);
                    writer.flush();
                }
                catch (IOException ioException) {
                    // The partial write is cut off before the error propagates and is wrapped as a
                    // StoreException.
                    channel.truncate(position);
                    throw ioException;
                }
            }
            catch (IOException | DSLWriterException e) {
                throw new StoreException("Failed to write store " + theFilePath, e);
            }
        }
    }

    private static String backupFileName(String fileName) {
        return "Backup" + fileName;
    }

    @Override
    public String toString() {
        return theFileName;
    }

    @FunctionalInterface
    private interface BackupOp {

        /**
         * Perform an operation on a source/destination pair. In general this is to perform a backup copy of a certain
         * file.
         *
         * @param source The source path to operate on.
         * @param destination The destination to operate on.
         * @throws IOException If there is an exception with the underlying IO calls during the operation.
         */
        void perform(Path source, Path destination) throws IOException;
    }
}
