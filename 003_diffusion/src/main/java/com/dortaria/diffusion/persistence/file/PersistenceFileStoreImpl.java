package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.comms.connector.ReadinessConditions;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordHandler;
import com.dortaria.diffusion.persistence.PersistenceRestorer;
import com.dortaria.diffusion.persistence.PersistenceRestorerFactory;
import com.dortaria.diffusion.persistence.file.PersistenceFile.State;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.restore.PersistenceRestorerImpl;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of the persistence file store.
 */
@ThreadSafe
public final class PersistenceFileStoreImpl implements PersistenceFileStore {

    /**
     * Names of subdirectories under the store path. The persistence-file globs never match them.
     */
    static final String TEMPORARY_DIRECTORY_NAME = "tmp";
    static final String RECOVERY_DIRECTORY_NAME = "recovery";
    @SuppressWarnings("PMD.LoggerIsNotStaticFinal")
    private static final Logger LOG = I18nLogger.getLogger(PersistenceFileStoreImpl.class);
    /**
     * The directory to put the files in.
     */
    private final Path theStorePath;
    /**
     * The store ID. It is one more than the store ID of the newest file found
     * when the store is created.
     */
    private final int theStoreId;
    /**
     * The local copy of the server start sequence number.
     */
    private final int theServerStartSequence;
    /**
     * Files are written to this temporary path before their final path once
     * complete.
     */
    private final Path theTempPath;
    /**
     * Listeners support.
     */
    private final ListenerSupport<PersistenceFileStoreListener> theListeners =
        new COWListListenerSupport<>();
    /**
     * Allows creation of file writers.
     */
    private final FileRecordWriterFactory theWriterFactory;
    /**
     * Allows creation of file readers.
     */
    private final FileRecordReaderFactory<PersistenceRecord> theReaderFactory;
    /**
     * Ensures consistency of files between compaction and restore (and the
     * {@link #thisIsRestored} flag).
     */
    private final ReentrantLock theFilesLock = new ReentrantLock();
    /**
     * The factory to create persistence restorers.
     */
    private final PersistenceRestorerFactory theRestorerFactory;
    /**
     * The factory to create persistence compacters.
     */
    private final PersistenceCompacterFactory theCompacterFactory;
    /**
     * The currently open active file.
     */
    @GuardedBy("this")
    private PersistenceFile theActiveFile = null;
    /**
     * Writes to the active file.
     */
    @GuardedBy("this")
    private FileRecordWriter theActiveFileWriter;
    /**
     * {@code true} if this component has been restored. All restoring is
     * serialized, so at any one time you know that the restore state is
     * consistent.
     */
    @GuardedBy("theFilesLock")
    private boolean thisIsRestored = false;
    private final ReadinessConditions readiness;
    private final int fileSizeLimit;

    /**
     * Constructor.
     *
     * @param fileFactories the file factories
     * @param compacterFactory the factory to create compacters
     * @param readiness the readiness
     *
     * @throws PersistenceException if the temporary directory cannot be created or the store cannot be started
     */
    public PersistenceFileStoreImpl(
        FileRecordFactories fileFactories,
        PersistenceCompacterFactory compacterFactory,
        ReadinessConditions readiness
    ) throws PersistenceException {
        // By default, restorers are created through the PersistenceRestorerImpl constructor.
        this(
            fileFactories,
            PersistenceRestorerImpl::new,
            compacterFactory,
            readiness);
    }

    /**
     * Constructor.
     *
     * @param fileFactories the file factories
     * @param restorerFactory the factory to create persistence restorers
     * @param compacterFactory the factory to create persistence compacters
     * @param readiness the readiness
     *
     * @throws PersistenceException if the temporary directory cannot be created or the store cannot be started
     */
    PersistenceFileStoreImpl(
        FileRecordFactories fileFactories,
        PersistenceRestorerFactory restorerFactory,
        PersistenceCompacterFactory compacterFactory,
        ReadinessConditions readiness
    ) throws PersistenceException {
        theRestorerFactory = restorerFactory;
        this.readiness = readiness;
        theStorePath = fileFactories.getPersistenceDirectoryPath();

        theTempPath = theStorePath.resolve(TEMPORARY_DIRECTORY_NAME);
        try {
            if (Files.exists(theTempPath)) {
                // Leftover files from an earlier run, such as a compaction that never finished,
                // are cleared before anything is written.
                removeTemporaryFiles();
            }
            else {
                Files.createDirectories(theTempPath);
            }
        }
        catch (IOException ex) {
            throw new PersistenceException(
                "Unable to create temporary files directory " + theTempPath,
                ex);
        }

        theWriterFactory = fileFactories.createFileWriterFactory();
        theReaderFactory = fileFactories.createFileReaderFactory(PersistenceRecord.class);
        theCompacterFactory = compacterFactory;

        try {
            final List<PersistenceFile> allFiles =
                getPersistenceFiles(theStorePath);
            if (allFiles.isEmpty()) {
                // With an empty store, numbering starts at 1 for both the sequence and the store
                // ID.
                theServerStartSequence = 1;
                theStoreId = 1;
            }
            else {
                final PersistenceFile lastFile = allFiles.get(allFiles
                    .size() - 1);
                // getPersistenceFiles sorts by PersistenceFile.COMPARATOR, so the last entry is
                // the one the new store ID and start sequence are derived from.
                theStoreId = lastFile.getStoreId() + 1;
                if (lastFile.getState() == State.ACTIVE) {
                    final PersistenceFile uncompactedFile =
                        newStoreFile(
                            lastFile.getSequence(),
                            State.UNCOMPACTED);
                    // The previous run's active file keeps its sequence but is renamed to
                    // uncompacted under the new store ID. For example, an active file with
                    // sequence 7 becomes uncompacted sequence 7, and the new active file gets
                    // sequence 8.
                    atomicMove(lastFile, uncompactedFile);
                }
                theServerStartSequence = lastFile.getSequence() + 1;
            }
            createActiveFile(newStoreFile(theServerStartSequence, State.ACTIVE));
        }
        catch (IOException ex) {
            throw new PersistenceException("Unable to start persistence store",
                ex);
        }

        fileSizeLimit = fileFactories.getDefaultFileSize();

        if (LOG.isDebugEnabled()) {
            LOG.debug(
                "Persistence store created for {} with file size = {}, read buffer size = {}",
                theStorePath,
                fileSizeLimit,
                fileFactories.getDefaultReadBufferSize());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see PersistenceFileStore#getStoreId()
     */
    @Override
    public int getStoreId() {
        return theStoreId;
    }

    /*
     * (non-Javadoc)
     *
     * @see PersistenceFileStore#addListener(PersistenceFileStoreListener)
     */
    @Override
    public void addListener(PersistenceFileStoreListener listener) {
        theListeners.add(listener);
    }

    /*
     * (non-Javadoc)
     *
     * @see PersistenceFileStore#removeListener(PersistenceFileStoreListener)
     */
    @Override
    public void removeListener(PersistenceFileStoreListener listener) {
        theListeners.remove(listener);
    }

    /*
     * (non-Javadoc)
     *
     * @see PersistenceFileStore#restore(TopicServices)
     */
    @Override
    public void restore(TopicServices topicServices) {
        /* Locked across whole restore */
        theFilesLock.lock();
        try {
            /*
             * Have access to thisIsRestored because we have the log files locked
             * while recovering
             */
            if (thisIsRestored) {
                throw new IllegalStateException(
                    "Persistence file restore called when already restored");
            }

            LOG.info("PERSISTENCE_RESTORE_STARTING", theStorePath);

            try {
                runCompaction();
            }
            catch (CompactionInterruptedException ex) {
                LOG.error("PERSISTENCE_RESTORE_INCOMPLETE", ex);
                // The compacted file was moved into the store even though compaction failed, so it
                // stays put while every other compacted or uncompacted file goes to recovery. The
                // restore below then reads only that file.
                moveMatchingFilesToRecovery(candidate -> !candidate.equals(ex.compactedFile));
            }
            catch (PersistenceException ex) {
                LOG.error("PERSISTENCE_RESTORE_INCOMPLETE", ex);
                // With every compacted and uncompacted file moved out, the listing below finds
                // nothing and restore runs over an empty set.
                moveAllFilesToRecovery();
            }

            // The glob matches only compacted (C) and uncompacted (U) files, so the active file is
            // never replayed.
            List<PersistenceFile> allFiles = getPersistenceFiles(
                theStorePath,
                "P_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_[CU]");

            final List<PersistenceFile> files =
                new ArrayList<>(); /* files that need recovering */
            // Only the newest compacted file and the files after it in sorted order are replayed.
            // For example, C3, U4, C5, U6 restores C5 and U6.
            for (final PersistenceFile file : allFiles) {
                if (file.getState() == State.COMPACTED) { /* Found a compacted file */
                    /* Forget previous files */
                    files.clear();
                }
                files.add(file);
            }

            PersistenceRestorer restorer = theRestorerFactory.newRestorer(OperationType.FILE_RECOVERY);
            try (PersistenceFilesIterator iterator = new PersistenceFilesIterator(files, theReaderFactory)) {
                restorer.restore(topicServices, iterator);
            }
        }
        catch (PersistenceException | IOException ex) {
            LOG.error("PERSISTENCE_RESTORE_FAILED", ex);
        }
        finally {
            // This is set in finally, so a failed restore still counts as restored. Active-file
            // switching and compaction are enabled from then on.
            thisIsRestored = true;
            theFilesLock.unlock();
        }

        // These run after the lock is released, and they run even when restore failed.
        topicServices.onFileRecoveryComplete();

        // Mark persisted model restore complete.
        readiness.persistedTopicsRestored().complete();
    }

    private void moveMatchingFilesToRecovery(Predicate<PersistenceFile> filePredicate) {
        try {
            List<PersistenceFile> files = getPersistenceFiles(
                theStorePath,
                "P_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_[CU]")
                .stream()
                .filter(filePredicate)
                .collect(Collectors.toList());
            Path recoveryPath = theStorePath.resolve(RECOVERY_DIRECTORY_NAME);
            // The recovery directory is created on demand. Any I/O failure is logged, and the
            // files already moved stay moved.
            Files.createDirectories(recoveryPath);
            for (PersistenceFile file : files) {
                PersistenceFile recoveryFile = file.changeRoot(recoveryPath);
                atomicMove(file, recoveryFile);
                LOG.info("Moved " + file.getFileName() + " to recovery.");
            }
            LOG.warn("PERSISTENCE_RESTORE_MOVED_FILES_TO_RECOVERY", recoveryPath);
        }
        catch (IOException ex) {
            LOG.error("PERSISTENCE_RESTORE_FAILED_TO_SECURE_FILES", ex);
        }
    }

    private void moveAllFilesToRecovery() {
        moveMatchingFilesToRecovery(candidate -> true);
    }

    /*
     * (non-Javadoc)
     *
     * @see PersistenceFileStore#append(PersistenceRecord)
     */
    @Override
    public void append(PersistenceRecord record) throws PersistenceException {
        try {
            appendAsync(record).toCompletableFuture().get();
        }
        catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
        catch (ExecutionException e) {
            // A PersistenceException from the write is rethrown as is. Any other cause is wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof PersistenceException) {
                throw (PersistenceException) cause;
            }
            throw new PersistenceException("Unable to append record to log", e);
        }
    }

    @Override
    public synchronized CompletionStage<?> appendAsync(PersistenceRecord record) {
        FileRecordWriter fileWriter = theActiveFileWriter;

        if (fileWriter == null) {
            // Once closed, the record is dropped and the stage completes normally with null.
            return CompletableFuture.completedFuture(null);
        }

        CompletionStage<?> result = fileWriter.writeAsync(record);
        // No switch happens before restore, so no active file is renamed into the compacted or
        // uncompacted set while restore is compacting it. The size is checked after queueing the
        // write, so a file may exceed the limit by one record.
        if (thisIsRestored && fileWriter.currentFileSize() > fileSizeLimit) {
            return switchActiveFile(result);
        }
        else {
            return result;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see PersistenceFileStore#compact()
     */
    @Override
    public boolean compact() throws PersistenceException {
        /* Locked across whole compaction */
        theFilesLock.lock();
        try {
            /*
             * Have access to thisIsRestored because we have the log files locked
             * while compaction runs
             */
            if (!thisIsRestored) {
                // Before restore there is nothing to do here, because restore compacts first
                // itself.
                return true;
            }
            return runCompaction();
        }
        catch (CompactionInterruptedException ex) {
            // The partial compacted file would hide the complete files it was made from, which
            // are all still in place, from later compactions and restores.
            deleteFile(ex.compactedFile);
            throw ex;
        }
        finally {
            theFilesLock.unlock();
        }
    }

    /* This method must be called with a lock on theFilesLock */
    /**
     * Compacts the files in the store.
     *
     * @return {@code true} if the files were compacted, {@code false} if there
     *         are no files that can be compacted
     * @throws PersistenceException if the compaction fails
     */
    private boolean runCompaction() throws PersistenceException {
        final List<PersistenceFile> filesForCompaction;
        try {
            filesForCompaction = getFilesForCompaction();
        }
        catch (IOException ex) {
            throw new PersistenceException(
                "Compaction failed - getting files for compaction",
                ex);
        }
        if (filesForCompaction.isEmpty()) {
            return false;
        }

        LOG.debug("File compaction starting");

        // The compacted file takes the sequence of the newest input. For example, C5, U6, U7
        // produce a compacted file with sequence 7.
        final int compactedFileSequence = filesForCompaction.get(
            filesForCompaction.size() - 1).getSequence();

        final PersistenceFile tempFile = newTempFile(compactedFileSequence, State.COMPACTED);

        /* Find out where to move this file to when it is complete */
        final PersistenceFile compactedFile = tempFile.changeRoot(theStorePath);

        try (
            PersistenceFilesIterator iterator =
                new PersistenceFilesIterator(filesForCompaction, theReaderFactory);
            FileRecordWriter writer = theWriterFactory
                .createAsyncFileWriter(tempFile.getPath())) {
            try {
                theCompacterFactory.newStreamingCompacter(handler(writer)).compact(iterator);
            }
            catch (PersistenceException ex) {
                throw new CompactionInterruptedException(compactedFile, ex);
            }
            finally {
                // The move runs in a finally block, so even a partly written compacted file lands
                // in the store. The exception raised on failure names that file, and restore keeps
                // it while sending the other files to recovery.
                atomicMove(tempFile, compactedFile);
            }
        }
        catch (IOException ex) {
            throw new PersistenceException("Compaction failed", ex);
        }
        finally {
            // deleteIfExists only removes a temp file that was left behind when the move failed.
            deleteFile(tempFile);
        }

        /* Now files up to and including the compacted file can be deleted */
        cleanupOldPersistenceFiles(compactedFile);

        LOG.debug("File compaction complete");

        return true;
    }

    private static PersistenceRecordHandler handler(final FileRecordWriter writer) {
        return record -> {
            try {
                writer.write(record);
            }
            catch (IOException e) {
                // Write failures are turned into the exception type the compacter expects, which
                // runCompaction then reports as a CompactionInterruptedException.
                throw new PersistenceException("Failed to write persistence record", e);
            }
        };
    }

    private List<PersistenceFile> getFilesForCompaction() throws IOException {
        final List<PersistenceFile> filesForCompaction = new ArrayList<>();
        /* Found the newest compacted file */
        final int lastCompactedFileSequence;
        final List<PersistenceFile> compactedFiles =
            getPersistenceFiles(
                theStorePath,
                "P_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_[C]");
        if (!compactedFiles.isEmpty()) {
            final PersistenceFile lastCompactedFile =
                compactedFiles.get(compactedFiles.size() - 1);
            filesForCompaction.add(lastCompactedFile);
            lastCompactedFileSequence = lastCompactedFile.getSequence();
        }
        else {
            // -1 lets every file through the filter. Sequences numbered here start at 1.
            lastCompactedFileSequence = -1;
        }
        final List<PersistenceFile> uncompactedFiles =
            getPersistenceFiles(
                theStorePath,
                "P_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_[CU]")
                .stream()
                .filter(file -> file.getSequence() > lastCompactedFileSequence)
                .collect(Collectors.toList());
        // A compacted file with nothing newer is not compacted again, so an empty list makes
        // runCompaction return false.
        if (uncompactedFiles.isEmpty()) {
            return Collections.emptyList();
        }
        filesForCompaction.addAll(uncompactedFiles);
        return filesForCompaction;
    }

    /**
     * Deletes all persistence files that precede the given file.
     *
     * @param compactedFile the file to not delete
     */
    private void cleanupOldPersistenceFiles(PersistenceFile compactedFile) {
        try {
            for (PersistenceFile file : getPersistenceFiles(theStorePath)) {
                // After compacting to sequence 7, this deletes the older C5, U6 and U7 but keeps
                // the new C7. The active file sits at a higher sequence, so it is kept.
                if (file.getSequence() <= compactedFile.getSequence()
                    && !file.equals(compactedFile)) {
                    deleteFile(file);
                }
            }
        }
        catch (IOException e) {
            // Files left behind are harmless to later runs, because compaction and restore both
            // skip files at or before the newest compacted file.
            LOG.error("Failed to clean up old persistence files.");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see PersistenceFileStore#close()
     */
    @Override
    public synchronized void close() {
        try {
            closeActiveFile();
        }
        catch (IOException ex) {
            LOG.warn("Error closing active file", ex);
        }
        removeTemporaryFiles();
        try {
            // This fails, and only logs a warning, if a subdirectory is left inside.
            Files.delete(theTempPath);
        }
        catch (IOException ex) {
            LOG.warn(
                "PERSISTENCE_TEMPORARY_DIRECTORY_NOT_DELETED",
                theTempPath,
                ex);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see PersistenceFileStore#isClosed()
     */
    @Override
    public synchronized boolean isClosed() {
        // The writer is null after close, and also after a switch that failed once the old writer
        // was closed.
        return theActiveFileWriter == null;
    }

    /*
     * Utilities
     */

    /**
     * @param directory the directory
     * @return the sorted list of persistence files in the directory
     * @throws IOException if something goes wrong
     */
    private static List<PersistenceFile> getPersistenceFiles(Path directory) throws IOException {
        // The [CUA] set includes the active file as well as compacted and uncompacted ones.
        return getPersistenceFiles(
            directory,
            "P_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_[CUA]");
    }

    /**
     * @param directory the directory
     * @param glob the glob pattern to match files
     * @return the sorted list of persistence files matching the pattern in the directory
     * @throws IOException if something goes wrong
     */
    private static List<PersistenceFile> getPersistenceFiles(Path directory, String glob) throws IOException {
        final List<PersistenceFile> files = new ArrayList<>();
        // Glob filtering keeps the tmp and recovery subdirectories, and any other names, out of
        // the list.
        try (final DirectoryStream<Path> stream = Files.newDirectoryStream(directory, glob)) {
            for (final Path path : stream) {
                files.add(PersistenceFile.create(path));
            }
        }
        Collections.sort(files, PersistenceFile.COMPARATOR);
        return files;
    }

    private PersistenceFile newStoreFile(int sequence, PersistenceFile.State state) {
        return PersistenceFile.create(theStorePath, sequence, theStoreId, state);
    }

    private PersistenceFile newTempFile(int sequence, PersistenceFile.State state) {
        return PersistenceFile.create(theTempPath, sequence, theStoreId, state);
    }

    private static boolean deleteFile(final PersistenceFile file) {
        try {
            return Files.deleteIfExists(file.getPath());
        }
        catch (IOException ex) {
            LOG.warn("Unable to delete persistence file {}", file, ex);
            return false;
        }
    }

    private CompletionStage<?> switchActiveFile(final CompletionStage<?> pendingWrite) {
        try {
            // This blocks while holding this object's monitor until the write finishes, so the
            // file is never closed or renamed with a write still pending.
            pendingWrite.toCompletableFuture().get();
        } catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        } catch (ExecutionException e) {
            // A failed write leaves the active file in place and returns the failed stage. The
            // next append that exceeds the limit tries the switch again.
            return pendingWrite;
        }
        try {
            closeActiveFile();
            // Switching only changes the state in the name. The sequence stays the same and the
            // next active file gets sequence plus one.
            final PersistenceFile uncompactedFile =
                newStoreFile(
                    theActiveFile.getSequence(),
                    State.UNCOMPACTED);
            atomicMove(theActiveFile, uncompactedFile);
            final int newSequence = theActiveFile.getSequence() + 1;
            final PersistenceFile newActiveFile =
                newStoreFile(newSequence, State.ACTIVE);
            createActiveFile(newActiveFile);
            // Listeners are told the new sequence only after the new active file exists.
            theListeners.apply(PersistenceFileStoreListener::fileSwitch, newSequence);

            return pendingWrite;
        } catch (IOException e) {
            // An I/O failure is reported through the returned stage rather than thrown. append
            // then wraps it in a PersistenceException.
            CompletableFuture<Integer> fail = new CompletableFuture<>();
            fail.completeExceptionally(e);
            return fail;
        }
    }

    private void closeActiveFile() throws IOException {
        final FileRecordWriter writer = theActiveFileWriter;
        if (writer != null) {
            writer.close();
            theActiveFileWriter = null;
        }
    }

    private void createActiveFile(final PersistenceFile file) throws IOException {
        theActiveFile = file;
        theActiveFileWriter = theWriterFactory.createFileWriter(theActiveFile.getPath());
    }

    private void removeTemporaryFiles() {
        if (Files.isDirectory(theTempPath)) {
            try (final DirectoryStream<Path> stream =
                Files.newDirectoryStream(theTempPath)) {
                for (final Path file : stream) {
                    /* Just in case there are some directories */
                    if (!Files.isDirectory(file)) {
                        // Subdirectories are skipped, since deleting a non-empty directory would
                        // throw. The first failure stops the loop and is only logged.
                        Files.delete(file);
                    }
                }
            }
            catch (IOException ex) {
                LOG.warn("Error removing temporary files", ex);
            }
        }
    }

    private static void atomicMove(final PersistenceFile from, final PersistenceFile to) throws IOException {
        final Path fromPath = from.getPath();
        final Path toPath = to.getPath();
        try {
            Files.move(fromPath, toPath, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (AtomicMoveNotSupportedException ex) {
            LOG.warn(
                "PERSISTENCE_ATOMIC_MOVE_FAILURE",
                from,
                to);
            // This fallback is not atomic. Without REPLACE_EXISTING it throws if the target
            // already exists.
            Files.move(fromPath, toPath);
        }
    }

    /**
     * Wraps an exception thrown during compaction.
     */
    @SuppressWarnings("SerializableHasSerialVersionUID")
    private static final class CompactionInterruptedException extends PersistenceException {
        private static final long serialVersionUID = -6254957901978131832L;
        @SuppressWarnings({"PMD.SingularField", "serial"})
        private final PersistenceFile compactedFile;

        /**
         * Carries the compacted file that was still moved into the store, so restore can keep it
         * out of recovery.
         */
        private CompactionInterruptedException(PersistenceFile compactedFile, Throwable cause) {
            super("Compacting files failed", cause);
            this.compactedFile = compactedFile;
        }
    }
}
