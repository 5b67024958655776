package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.comms.connector.ReadinessConditions;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRestorer;
import com.dortaria.diffusion.persistence.PersistenceRestorerFactory;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.restore.PersistenceRestorerImpl;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A writer for persistence files.
 *
 */
@ThreadSafe
public final class PersistenceFileStoreImpl implements PersistenceFileStore {

  /**
   * Subdirectory of the store directory where compaction output is written before being moved into
   * place.
   */
  static final String TEMPORARY_DIRECTORY_NAME = "tmp";

  /**
   * Subdirectory that receives files set aside when compaction before restore fails.
   */
  static final String RECOVERY_DIRECTORY_NAME = "recovery";

  /**
   * close waits at most this long for retired files to be closed and renamed, then logs and
   * carries on.
   */
  private static final long RETIREMENT_TIMEOUT_MS = 30_000L;

  private static final Logger LOG = I18nLogger.getLogger(PersistenceFileStoreImpl.class);

  /** Path to the log directory. */
  private final Path theStorePath;

  /**
   * One more than the store id of the latest existing file, or 1 on a fresh start; every file this
   * instance creates or renames carries it.
   */
  private final int theStoreId;

  /**
   * Sequence of this run's first active file, one past the latest existing file; for example, 41
   * gives 42.
   */
  private final int theServerStartSequence;

  /** Path to the temporary files. */
  private final Path theTempPath;

  /** Listeners to notify when the active file changes. */
  private final ListenerSupport<PersistenceFileStoreListener> theListeners = new COWListListenerSupport<>();

  /** Factory to use for creating writers. */
  private final FileRecordWriterFactory theWriterFactory;

  /** Factory to use for creating readers. */
  private final FileRecordReaderFactory<PersistenceRecord> theReaderFactory;

  /** Lock preventing concurrent updates and compaction. */
  private final ReentrantLock theFilesLock = new ReentrantLock();

  /** Whether compaction has run since server start. */
  @GuardedBy("theFilesLock")
  private boolean theHasCompactedSinceStart;

  /** Factory is used to create restorers. */
  private final PersistenceRestorerFactory theRestorerFactory;

  /** Factory to use for creating compacters. */
  private final PersistenceCompacterFactory theCompacterFactory;

  private final FileLister theFileLister;

  /** The active log file. */
  @GuardedBy("this")
  private PersistenceFile theActiveFile = null;

  /** The writer for the active log file. */
  @GuardedBy("this")
  private FileRecordWriter theActiveFileWriter;

  /** Retired files which are waiting for previous writes to complete and then be closed, flushed and renamed. */
  @GuardedBy("this")
  private CompletableFuture<Void> theRetirements = CompletableFuture.completedFuture(null);

  /** Whether the most recent attempt to switch a file failed. */
  @GuardedBy("this")
  private boolean thisHasFailedToSwitch;

  /** Whether restore has completed. */
  @GuardedBy("theFilesLock")
  private volatile boolean thisIsRestored = false;

  /** Whether this fileStore is closed. */
  private volatile boolean thisIsClosed = false;

  private final ReadinessConditions readiness;

  /**
   * Once restored, an append that leaves the active file above this size triggers a switch.
   */
  private final int fileSizeLimit;

  /**
   * Constructor.
   *
   * @param fileFactories collection of factories to use
   * @param compacterFactory to use for creating compactions
   * @param readiness for restore
   * @throws PersistenceException if an I/O error occurs
   */
  public PersistenceFileStoreImpl(
      FileRecordFactories fileFactories,
      PersistenceCompacterFactory compacterFactory,
      ReadinessConditions readiness) throws PersistenceException {

    this(
        fileFactories,
        PersistenceRestorerImpl::new,
        compacterFactory,
        readiness);
  }

  PersistenceFileStoreImpl(
      FileRecordFactories fileFactories,
      PersistenceRestorerFactory restorerFactory,
      PersistenceCompacterFactory compacterFactory,
      ReadinessConditions readiness) throws PersistenceException {

    this(
        fileFactories,
        restorerFactory,
        compacterFactory,
        readiness,
        PersistenceFileStoreImpl::getPersistenceFiles);
  }

  /**
   * Constructor providing an option to inject a file lister.
   *
   * @param fileFactories collection of factories to use
   * @param restorerFactory to use when doing file recovery
   * @param compacterFactory to use for creating compactions
   * @param readiness for restore
   * @param fileLister to retrieve files
   * @throws PersistenceException if an I/O error occurs
   */
  PersistenceFileStoreImpl(
      FileRecordFactories fileFactories,
      PersistenceRestorerFactory restorerFactory,
      PersistenceCompacterFactory compacterFactory,
      ReadinessConditions readiness,
      FileLister fileLister) throws PersistenceException {

    theFileLister = fileLister;
    theRestorerFactory = restorerFactory;
    this.readiness = readiness;
    theStorePath = fileFactories.getPersistenceDirectoryPath();
    theTempPath = theStorePath.resolve(TEMPORARY_DIRECTORY_NAME);
    // Leftovers from an earlier run are removed here, because close cannot always delete them.
    try {
      if (Files.exists(theTempPath)) {
        removeTemporaryFiles();
      }
      else {
        Files.createDirectories(theTempPath);
      }
    }
    catch (IOException ex) {
      throw new PersistenceException("Unable to create temporary files directory " + theTempPath, ex);
    }
    theWriterFactory = fileFactories.createFileWriterFactory();
    theReaderFactory = fileFactories.createFileReaderFactory(PersistenceRecord.class);
    theCompacterFactory = compacterFactory;

    // start the server
    try {
      List<PersistenceFile> allFiles = getPersistenceFiles(theStorePath);
      if (allFiles.isEmpty()) {
        // no files - this is a fresh start
        theServerStartSequence = 1;
        theStoreId = 1;
      }
      else {
        // The list is sorted by PersistenceFile.COMPARATOR, so the last entry is taken as the
        // latest file.
        PersistenceFile lastFile = allFiles.get(allFiles.size() - 1);
        // a previous run of the server has previously created files
        theStoreId = lastFile.getStoreId() + 1;

        // make sure all files are marked as uncompacted
        for (PersistenceFile file : allFiles) {
          // A file left ACTIVE by an earlier run is renamed UNCOMPACTED so that restore and
          // compaction, which only match C and U, include it. The new name carries this run's
          // store id, which is why theStoreId is assigned first.
          if (file.getState() == PersistenceFile.State.ACTIVE) {
            atomicMove(file, newStoreFile(file.getSequence(), PersistenceFile.State.UNCOMPACTED));
          }
        }
        theServerStartSequence = lastFile.getSequence() + 1;
      }
      // Created before restore, so appends are accepted from construction onward; they are not
      // switched until restore completes.
      createActiveFile(newStoreFile(theServerStartSequence, PersistenceFile.State.ACTIVE));
    }
    catch (IOException ex) {
      throw new PersistenceException("Unable to start persistence store", ex);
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

  @Override
  public int getStoreId() {
    return theStoreId;
  }

  @Override
  public void addListener(PersistenceFileStoreListener listener) {
    theListeners.add(listener);
  }

  @Override
  public void removeListener(PersistenceFileStoreListener listener) {
    theListeners.remove(listener);
  }

  @Override
  public void restore(TopicServices topicServices) {
    // Holding theFilesLock keeps compaction out for the whole restore.
    theFilesLock.lock();
    try {
      if (thisIsRestored) {
        throw new IllegalStateException("Persistence file restore called when already restored");
      }
      if (thisIsClosed) {
        LOG.debug("Persistence store closed before restore could run");
        return;
      }

      LOG.info("PERSISTENCE_RESTORE_STARTING", theStorePath);
      // Runs compaction directly, because compact() would return early while thisIsRestored is
      // still false.
      compactBeforeRestore();
      // close sets thisIsClosed before waiting for theFilesLock, so it is seen here and restore
      // stops early.
      if (thisIsClosed) {
        LOG.debug("Persistence store closed during restore");
        return;
      }

      // don't include the active files
      List<PersistenceFile> allFiles =
          getPersistenceFiles(
              theStorePath,
              "P_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_"
              + "[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_[CU]");

      // at restore skip all files before the latest compacted file
      List<PersistenceFile> filesForRestore = new ArrayList<>();
      // Relies on sorted order: each COMPACTED file discards everything before it. For example,
      // 3U, 5C, 6U, 7U restores 5C, 6U, 7U.
      for (PersistenceFile file : allFiles) {
        if (file.getState() == PersistenceFile.State.COMPACTED) {
          filesForRestore.clear();
        }
        filesForRestore.add(file);
      }

      PersistenceRestorer restorer = theRestorerFactory.newRestorer(OperationType.FILE_RECOVERY);
      try (PersistenceFilesIterator iterator = new PersistenceFilesIterator(filesForRestore, theReaderFactory)) {
        restorer.restore(topicServices, iterator);
      }
    }
    catch (ClosedByInterruptException ex) {
      LOG.warn("PERSISTENCE_RESTORE_INTERRUPTED", ex);
    }
    catch (IOException ex) {
      LOG.error("PERSISTENCE_RESTORE_FAILED", ex);
    }
    finally {
      // Set even when restore failed or was cut short. This enables compaction and file switching,
      // and readiness is still completed below.
      thisIsRestored = true;
      theFilesLock.unlock();
    }
    // Called after theFilesLock is released.
    topicServices.onFileRecoveryComplete();
    readiness.persistedTopicsRestored().complete();
  }

  /**
   * Try to compact the store.
   * If this fails then complete the compaction as best as we can
   * then secure the remaining files. They may be compacted,
   * uncompacted or a mix.
   */
  @GuardedBy("theFilesLock")
  private void compactBeforeRestore() {
    try {
      runCompaction();
    }
    catch (CompactionInterruptedException ex) {
      // Interrupted by close. The partial compacted file was already moved into the store, so it
      // is deleted; the inputs remain because cleanup never ran.
      if (ex.getCause() instanceof ClosedByInterruptException) {
        LOG.warn("PERSISTENCE_RESTORE_COMPACTION_INTERRUPTED", ex);
        // the compaction was interrupted by us closing the broker during restore
        // so discard the file
        deleteFile(ex.compactedFile);
      }
      else {
        LOG.error("PERSISTENCE_RESTORE_INCOMPLETE", ex);
        // The possibly incomplete compacted file is kept and becomes the restore base; every other
        // C or U file is moved aside.
        moveMatchingFilesToRecovery(x -> !x.equals(ex.compactedFile));
      }
    }
    catch (IOException ex) {
      // something unexpected went wrong - secure all the log files
      LOG.error("PERSISTENCE_RESTORE_INCOMPLETE", ex);
      // Restore then finds no C or U files to read.
      moveAllFilesToRecovery();
    }
  }

  /**
   * Move a subset of the files to a recovery directory.
   *
   * @param filePredicate selecting files to move to recovery directory
   */
  private void moveMatchingFilesToRecovery(
      Predicate<PersistenceFile> filePredicate) {

    try {
      // Active files never match this glob, so the file being written is never moved.
      List<PersistenceFile> files =
          getPersistenceFiles(
              theStorePath,
              "P_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_"
              + "[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_[CU]")
              .stream()
              .filter(filePredicate)
              .toList();

      Path recoveryPath = theStorePath.resolve(RECOVERY_DIRECTORY_NAME);
      Files.createDirectories(recoveryPath);
      for (PersistenceFile file : files) {
        // Keeps the file name; only the directory changes.
        PersistenceFile recoveryFile = file.changeRoot(recoveryPath);
        atomicMove(file, recoveryFile);
        if (LOG.isInfoEnabled()) {
          LOG.info("PERSISTENCE_RESTORE_MOVED_FILE_TO_RECOVERY", file.getFileName());
        }
      }
      LOG.warn("PERSISTENCE_RESTORE_MOVED_FILES_TO_RECOVERY", recoveryPath);
    }
    catch (IOException ex) {
      // A failure part way through leaves some files moved and some not; it is logged, not thrown.
      LOG.error("PERSISTENCE_RESTORE_FAILED_TO_SECURE_FILES", ex);
    }

  }

  /**
   * Move all the files into a recovery directory.
   */
  private void moveAllFilesToRecovery() {
    moveMatchingFilesToRecovery(x -> true);
  }

  @Override
  public void append(PersistenceRecord record) throws PersistenceException {
    try {
      // Blocks until the record is written; a PersistenceException from the writer is rethrown
      // unwrapped.
      appendAsync(record).toCompletableFuture().get();
    }
    catch (InterruptedException e) {
      throw new DiffusionInterruptedException(e);
    }
    catch (ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof PersistenceException) {
        throw (PersistenceException) cause;
      }
      throw new PersistenceException("Unable to append record to log", e);
    }
  }

  @Override
  public synchronized CompletionStage<Void> appendAsync(PersistenceRecord record) {
    // Synchronized with close, so once close has nulled the writer, appends complete at once and
    // write nothing.
    FileRecordWriter fileWriter = theActiveFileWriter;
    if (fileWriter == null) {
      // if there is no active file then we must be closed so this write is trivial
      return ConcurrencyUtilities.nullCompletedFuture();
    }
    CompletionStage<Void> result = fileWriter.writeAsync(record);
    // The returned stage still refers to the write into the old file. Switching waits for restore,
    // so every record appended before restore goes into the first active file.
    if (thisIsRestored && fileWriter.currentFileSize() > fileSizeLimit) {
      switchActiveFile();
    }
    return result;
  }

  @Override
  public boolean compact() throws PersistenceException {
    theFilesLock.lock();
    try {
      if (!thisIsRestored || thisIsClosed) {
        // Reports true while not yet restored or once closed; PersistenceFileCompactionService
        // treats true as a reason to run again.
        return true;
      }
      return runCompaction();
    }
    catch (CompactionInterruptedException ex) {
      // The partial compacted file would hide the complete files it was made from, which are all
      // still in place, from later compactions and restores.
      deleteFile(ex.compactedFile);
      throw new PersistenceException("Compaction failed", ex);
    }
    catch (IOException ex) {
      throw new PersistenceException("Compaction failed", ex);
    }
    finally {
      theFilesLock.unlock();
    }
  }

  /**
   * Run compaction. Should be run with the theFilesLock acquired.
   *
   * @return whether any compaction was carried out
   * @throws IOException if compaction fails
   */
  @GuardedBy("theFilesLock")
  private boolean runCompaction() throws IOException {
    List<PersistenceFile> filesForCompaction;
    try {
      filesForCompaction = getFilesForCompaction();
    }
    catch (IOException ex) {
      throw new PersistenceException("Compaction failed - getting files for compaction", ex);
    }
    if (filesForCompaction.isEmpty()) {
      return false;
    }

    LOG.debug("File compaction starting");
    // True only for the first compaction since start; the flag is passed to the iterator.
    boolean suppressAlreadyCompactedForMetrics = !theHasCompactedSinceStart;
    theHasCompactedSinceStart = true;

    // The output takes the sequence of the newest input. For example, inputs 5C, 6U, 7U produce
    // 7C, and 7U is then removed by cleanup.
    int compactedFileSequence = filesForCompaction.get(filesForCompaction.size() - 1).getSequence();
    PersistenceFile tempFile = newTempFile(compactedFileSequence, PersistenceFile.State.COMPACTED);
    // Same file name as tempFile, in the store directory.
    PersistenceFile compactedFile = tempFile.changeRoot(theStorePath);
    try (PersistenceFilesIterator iterator = new PersistenceFilesIterator(
        filesForCompaction,
        theReaderFactory,
        suppressAlreadyCompactedForMetrics)) {
      try (FileRecordWriter writer = theWriterFactory.createAsyncFileWriter(tempFile.getPath())) {
        theCompacterFactory.newStreamingCompacter(writer::writeAsync).compact(iterator);
      }
      catch (IOException ex) {
        // It is possible that the compacted file is incomplete.
        // Record the compacted file so that the file may be properly
        // restored or cleaned up.
        throw new CompactionInterruptedException(compactedFile, ex);
      }
      finally {
        // Moved even when writing failed, so a partial output is left in the store and its path
        // travels in CompactionInterruptedException.
        atomicMove(tempFile, compactedFile);
      }
    }
    finally {
      // Only finds a file when the move above did not happen.
      deleteFile(tempFile);
    }

    // Reached only when the compacted file was written without error.
    cleanupOldPersistenceFiles(compactedFile);
    LOG.debug("File compaction complete");
    return true;
  }

  /**
   * Get the list of files for compaction.
   *
   * @return list of files for compaction
   * @throws IOException if an I/O error occurs
   */
  private List<PersistenceFile> getFilesForCompaction() throws IOException {

    List<PersistenceFile> filesForCompaction = new ArrayList<>();

    List<PersistenceFile> compactedFiles =
        getPersistenceFiles(
            theStorePath,
            "P_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]"
            + "_[C]");

    final int lastCompactedFileSequence;
    if (!compactedFiles.isEmpty()) {
      // The latest compacted file is the base and is read again as the first input. With no
      // compacted file, -1 admits every C and U file.
      PersistenceFile lastCompactedFile = compactedFiles.get(compactedFiles.size() - 1);
      filesForCompaction.add(lastCompactedFile);
      lastCompactedFileSequence = lastCompactedFile.getSequence();
    }
    else {
      lastCompactedFileSequence = -1;
    }

    // we need to get the list of file in two steps since they are changing
    // underneath the compaction
    List<PersistenceFile> listedFiles = getInactiveFilesAfter(lastCompactedFileSequence, Integer.MAX_VALUE);
    // Nothing is newer than the last compacted file, so no compaction runs, even if older
    // COMPACTED files remain.
    if (listedFiles.isEmpty()) {
      return Collections.emptyList();
    }
    // The second listing is capped at the highest sequence seen in the first, so files retired in
    // between with a higher sequence wait for the next run.
    int lastListedSequence = listedFiles.get(listedFiles.size() - 1).getSequence();
    filesForCompaction.addAll(getInactiveFilesAfter(
        lastCompactedFileSequence,
        lastListedSequence));

    return filesForCompaction;
  }

  /**
   * Get list of files after given sequence number and less than or equal to upTo limit.
   *
   * @param after file whose sequence number is greater than this is returned
   * @param upTo file whose sequence number is less than or equal to this is returned
   * @return list of files after sequence number
   * @throws IOException if an I/O error occurs
   */
  private List<PersistenceFile> getInactiveFilesAfter(int after, int upTo) throws IOException {
    return theFileLister.list(
        theStorePath,
        "P_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_"
        + "[CU]")
        .stream()
        .filter(file -> file.getSequence() > after)
        .filter(file -> file.getSequence() <= upTo)
        .toList();
  }

  /**
   * Cleanup files older than the compacted file.
   *
   * @param compactedFile latest compacted file
   */
  private void cleanupOldPersistenceFiles(PersistenceFile compactedFile) {
    try {
      for (PersistenceFile file : getPersistenceFiles(theStorePath)) {
        // Older COMPACTED files are deleted too; active files are kept whatever their sequence.
        if (file.getSequence() <= compactedFile.getSequence()
            && file.getState() != PersistenceFile.State.ACTIVE
            && !file.equals(compactedFile)) {
          deleteFile(file);
        }
      }
    }
    catch (IOException ex) {
      // Only logged: the compaction still counts as done, and the leftovers fall within a later
      // compaction's cleanup.
      LOG.error("PERSISTENCE_OLD_FILES_NOT_DELETED", ex);
    }
  }

  @Override
  public void close() {
    // Set before taking theFilesLock, so a restore holding the lock can notice it and stop.
    thisIsClosed = true;
    theFilesLock.lock();
    try {
      CompletableFuture<Void> retirements;
      synchronized (this) {
        try {
          // Done under the monitor, so appendAsync cannot start a switch. Once the writer is null
          // no further retirements are chained, so the captured chain is complete.
          closeActiveFile();
        }
        catch (IOException ex) {
          LOG.warn("UNEXPECTED_ERROR", "Error closing active file", ex);
        }
        retirements = theRetirements;
      }
      try {
        // Awaited outside the monitor. On timeout close continues, and temporary files may remain
        // until the next store is constructed.
        awaitRetirements(retirements);
      }
      finally {
        // we can only clean out the temporary directory if the writers are closed
        removeTemporaryDirectory();
      }
    }
    finally {
      theFilesLock.unlock();
    }
  }

  /**
   * Attempt to remove the temporary directory.
   * <p>
   * This is unlikely to be possible if the asynchronous writers were not closed in time.
   * That is OK as the creation of a new persistence file store will remove the temporary files.
   */
  private void removeTemporaryDirectory() {
    removeTemporaryFiles();
    try {
      Files.deleteIfExists(theTempPath);
    }
    catch (IOException ex) {
      LOG.warn("PERSISTENCE_TEMPORARY_DIRECTORY_NOT_DELETED", theTempPath, ex);
    }
  }

  /**
   * Get the list of files in the given directory.
   *
   * @param directory to look for files in
   * @return list of files
   * @throws IOException if an I/O error occurs
   */
  private static List<PersistenceFile> getPersistenceFiles(Path directory) throws IOException {
    // Matches every state, including active files.
    return getPersistenceFiles(
        directory,
        "P_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_"
        + "[CUA]");
  }

  /**
   * Get the list of files in the given directory that match the given pattern.
   *
   * @param directory to look for files in
   * @param glob used to find the files to return
   * @return list of files
   * @throws IOException if an I/O error occurs
   */
  static List<PersistenceFile> getPersistenceFiles(Path directory, String glob) throws IOException {
    List<PersistenceFile> files = new ArrayList<>();
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(
        directory,
        glob)) {

      for (Path path : stream) {
        files.add(PersistenceFile.create(path));
      }
    }
    // Directory order is unspecified, so the result is sorted.
    Collections.sort(files, PersistenceFile.COMPARATOR);
    return files;
  }

  /**
   * Factory method for creating a persistence file for the data directory.
   *
   * @param sequence number
   * @param state of the file
   * @return new persistence file
   */
  private PersistenceFile newStoreFile(int sequence, PersistenceFile.State state) {
    // Renaming a file through this gives it this run's store id.
    return PersistenceFile.create(theStorePath, sequence, theStoreId, state);
  }

  /**
   * Factory method for creating a persistence file for the temporary directory.
   *
   * @param sequence number
   * @param state of the file
   * @return new persistence file
   */
  private PersistenceFile newTempFile(int sequence, PersistenceFile.State state) {
    return PersistenceFile.create(theTempPath, sequence, theStoreId, state);
  }

  /**
   * Attempt to delete the file, ignoring any {@link IOException}.
   *
   * @param file to delete
   * @return whether the file was deleted
   */
  private static boolean deleteFile(PersistenceFile file) {
    try {
      return Files.deleteIfExists(file.getPath());
    }
    catch (IOException ex) {
      LOG.warn("PERSISTENCE_FILE_DELETE_FAILED", file, ex);
      return false;
    }
  }

  /**
   * Switch to the next generation file.
   */
  @GuardedBy("this")
  private void switchActiveFile() {

    // do the switch, then after write completes,
    // close and rename the file and notify
    FileRecordWriter oldWriter = theActiveFileWriter;
    PersistenceFile oldFile = theActiveFile;
    // The new file is created before the old writer is retired, so appends never lack an active
    // file.
    final int newSequence = oldFile.getSequence() + 1;
    PersistenceFile newFile = newStoreFile(newSequence, PersistenceFile.State.ACTIVE);
    try {
      createActiveFile(newFile);
    }
    catch (IOException ex) {
      // The switch is retried on the next append while the old file stays over the limit; only the
      // first failure in a row is logged.
      if (!thisHasFailedToSwitch) {
        thisHasFailedToSwitch = true; // prevent a spammy logfile
        LOG.warn("PERSISTENCE_FILE_SWITCH_FAILED", newFile, ex);
      }
      return;
    }
    thisHasFailedToSwitch = false;

    // chain retirements so that close can await them
    theRetirements = theRetirements
        .thenCompose(ignored -> oldWriter.closeAsync())
        .handle((ignored, closeFailure) -> {
          // handle runs even when closing failed, so the rename and notification still happen.
          // Chaining runs retirements one at a time, in switch order.
          retire(oldFile, newSequence, closeFailure);
          return null;
        });
  }

  /**
   * Retire a file after its writers are completed.
   *
   * @param file just completed
   * @param newSequence number at which the file was ended
   * @param closeFailure whether closing the file failed
   */
  private void retire(PersistenceFile file, int newSequence, Throwable closeFailure) {
    if (closeFailure != null) {
      Throwable cause = closeFailure instanceof CompletionException ? closeFailure.getCause() : closeFailure;
      LOG.warn("PERSISTENCE_FILE_CLOSE_FAILED", file, cause);
    }

    try {
      // If this rename fails, the file keeps its ACTIVE name, listeners are not told, and it is
      // only renamed at the next start.
      atomicMove(file, newStoreFile(file.getSequence(), PersistenceFile.State.UNCOMPACTED));
    }
    catch (IOException ex) {
      LOG.warn("PERSISTENCE_FILE_RENAME_FAILED", file, ex);
      return;
    }

    // Listeners receive the sequence of the new active file.
    theListeners.apply(PersistenceFileStoreListener::fileSwitch, newSequence);
  }

  private static void awaitRetirements(CompletableFuture<Void> retirements) {
    try {
      retirements.get(RETIREMENT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      throw new DiffusionInterruptedException(e);
    }
    catch (ExecutionException | TimeoutException e) {
      // A failure or timeout is logged and close continues.
      LOG.warn("PERSISTENCE_FILES_NOT_CLOSED", e);
    }
  }

  private void closeActiveFile() throws IOException {
    FileRecordWriter writer = theActiveFileWriter;
    if (writer != null) {
      writer.close();
      theActiveFileWriter = null;
    }
  }

  private synchronized void createActiveFile(PersistenceFile file) throws IOException {
    // The writer is created first, so a failure leaves the current active file and writer
    // unchanged.
    FileRecordWriter writer = theWriterFactory.createFileWriter(file.getPath());
    theActiveFile = file;
    theActiveFileWriter = writer;
  }

  private void removeTemporaryFiles() {
    // Returns quietly when the directory is absent; subdirectories are left alone.
    if (!Files.isDirectory(theTempPath)) {
      return;
    }
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(theTempPath)) {
      for (final Path file : stream) {
        if (!Files.isDirectory(file)) {
          Files.delete(file);
        }
      }
    }
    catch (IOException ex) {
      LOG.warn("PERSISTENCE_TEMPORARY_FILES_NOT_DELETED", theTempPath, ex);
    }
  }

  /**
   * Atomically move a file to a different path.
   *
   * @param from file to move
   * @param to path to move to
   * @throws IOException if an I/O error occurs
   */
  private static void atomicMove(PersistenceFile from, PersistenceFile to) throws IOException {
    final Path fromPath = from.getPath();
    final Path toPath = to.getPath();
    try {
      Files.move(fromPath, toPath, StandardCopyOption.ATOMIC_MOVE);
    }
    catch (AtomicMoveNotSupportedException ex) {
      // Atomic move not supported - fall back to non atomic move
      LOG.warn("PERSISTENCE_ATOMIC_MOVE_FAILURE", from, to);
      // Falls back to a plain move, which is not atomic.
      Files.move(fromPath, toPath);
    }
  }

  /**
   * Interface for a function that lists files.
   */
  @FunctionalInterface
  interface FileLister {
    /**
     * list file in the given directory.
     * @param directory to search
     * @param glob file glob to match files
     * @return list of files
     * @throws IOException if an I/O error occurs
     */
    List<PersistenceFile> list(Path directory, String glob) throws IOException;
  }

  /**
   * Exception indicating that a compaction was interrupted.
   */
  private static final class CompactionInterruptedException extends IOException {
    private static final long serialVersionUID = -6254957901978131832L;

    /**
     * The path in the store directory where the possibly incomplete output was placed.
     */
    private final PersistenceFile compactedFile;

    private CompactionInterruptedException(PersistenceFile compactedFile, Throwable cause) {
      super("Compacting files failed", cause);
      this.compactedFile = compactedFile;
    }
  }
}
