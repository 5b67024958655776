package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.file.logging.SerialisedObjectFileStore;
import com.dortaria.diffusion.persistence.records.AddSerialisedObjectRecord;
import com.dortaria.diffusion.persistence.records.RemoveSerialisedObjectRecord;
import com.dortaria.diffusion.persistence.records.SerialisedObjectRecord;
import com.dortaria.diffusion.persistence.serialisers.PersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;
import com.dortaria.diffusion.threads.ServerThreadPools;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link SerialisedObjectFileStore}. This uses an append-only file to store
 * {@link AddSerialisedObjectRecord}s and {@link RemoveSerialisedObjectRecord}s. The file is compacted
 * only when required, by a task that runs periodically on the background thread pool, or after a write
 * failure.
 *
 * @param <T> The type of object that can be persisted.
 */
@ThreadSafe
abstract class SerialisedObjectFileStoreImpl<T> implements SerialisedObjectFileStore<T> {

    private static final Logger LOG = I18nLogger.getLogger(SerialisedObjectFileStoreImpl.class);

    /** Filename suffix. */
    static final String FILE_SUFFIX = ".store";

    /** Backup filename suffix. */
    static final String BACKUP_SUFFIX = ".backup";

    /** Default buffer size. This is used only to initialise the reader that reads persistence files. */
    static final int READ_BUFFER_SIZE = 16384;

    /** Default interval between compactions (in seconds). */
    static final long COMPACTION_INTERVAL = 3600L;

    /** The writer factory. */
    private final FileRecordWriterFactory theWriterFactory;

    /** The file path. The name of this file should be in the form {@code name.store} */
    private final Path theFilePath;

    /** The backup file path. The move of the file to this path is atomic where possible. */
    private final Path theBackupPath;

    /** The background thread pool. */
    private final ScheduledExecutorService theExecutorService;

    /** The serialiser. */
    private final PersistenceSerialiser<T> theSerialiser;

    /** The type of serialised key required. */
    private final SerialisedKey.Type theStoreType;

    /** The writer that appends new records to the current store file. */
    @GuardedBy("this")
    private FileRecordWriter theCurrentWriter;

    /** The current serialised objects in the store. */
    @GuardedBy("this")
    private final Map<SerialisedKey, SerialisedObject> theCurrentSerialisedObjects = new LinkedHashMap<>();

    /** {@code true} if file need to be compacted because of difference between records and objects */
    @GuardedBy("this")
    private boolean thisNeedsCompaction = false;

    /** {@code true} once closed. */
    @GuardedBy("this")
    private boolean thisIsClosed = false;

    /** The future associated with the compaction task. */
    @GuardedBy("this")
    private ScheduledFuture<?> theCompactFuture = null;

    /**
     * Constructor.
     *
     * @param fileName The store filename (without the suffix)
     * @param storeType The serialised key store type to be used for all {@link SerialisedKey} instances.
     * @param fileFactories An object that can create reader and writer factories.
     * @param threadPools The server thread pools.
     * @param serialiser The serialiser.
     */
    SerialisedObjectFileStoreImpl(
        final String fileName,
        final SerialisedKey.Type storeType,
        final FileRecordFactories fileFactories,
        final ServerThreadPools threadPools,
        final PersistenceSerialiser<T> serialiser) throws PersistenceException {

        // Startup sequence: load the file into memory, move it to the backup path, rewrite it from
        // memory, then delete the backup. A crash between these steps leaves a backup, which
        // blocks the next start until someone intervenes.
        theStoreType = storeType;
        theSerialiser = serialiser;
        Path storePath = fileFactories.getPersistenceDirectoryPath();
        theFilePath = storePath.resolve(fileName + FILE_SUFFIX);
        theBackupPath = storePath.resolve(fileName + BACKUP_SUFFIX);

        // If a backup file exists something went wrong; leave both files for intervention and fail
        if (Files.exists(theBackupPath)) {
            LOG.error("PERSISTENCE_SERIALISABLE_BACKUP_EXISTS", theFilePath, theBackupPath);
            throw new PersistenceException("Backup file "  + theBackupPath + " exists - manual recovery required");
        }

        // The order of operations is:
        // 1. Load the current state of the file and move the file to the backup path
        // 2. Rewrite the current state into the file
        // 3. Delete the backup file

        loadCurrentFile(fileFactories);

        // Created before the rewrite below, which needs it. If the rewrite fails, the backup made
        // by loadCurrentFile is kept.
        theWriterFactory = fileFactories.createFileWriterFactory();
        try {
            writeCurrentStateToFile();
            Files.deleteIfExists(theBackupPath);
        } catch (IOException ex) {
            logWriteFailure(ex);
            if (theCurrentWriter != null) {
                try {
                    theCurrentWriter.close();
                } catch (IOException ex2) {
                    LOG.warn("UNEXPECTED_ERROR", "Unable to close " + theFilePath, ex2);
                }
            }
            throw new PersistenceException("Unable to write compacted " + theFilePath, ex);
        }

        // Compaction is not scheduled until start() is called.
        theExecutorService = threadPools.getBackgroundThreadPool();
    }

    /**
     * Load the current version of the store file and then move the file to the backup path.
     */
    private void loadCurrentFile(FileRecordFactories fileFactories) throws PersistenceException {
        // With no store file the store starts empty and no backup is created, so the later backup
        // delete finds nothing.
        if (!Files.exists(theFilePath)) {
            return;
        }

        try (FileRecordReader<SerialisedObjectRecord> reader =
            fileFactories.createFileReaderFactory(
                SerialisedObjectRecord.class,
                READ_BUFFER_SIZE).createFileReader(theFilePath)) {

            FileVersion currentFileVersion = reader.getFileVersion();
            // Only add records carry objects that need upgrading; remove records carry only a key.
            boolean upgrade = currentFileVersion.isEarlierThan(FileVersion.CURRENT_VERSION);

            SerialisedObjectRecord record = reader.readNext();
            while (record != null) {
                if (record instanceof AddSerialisedObjectRecord) {
                    AddSerialisedObjectRecord addRecord = (AddSerialisedObjectRecord) record;
                    SerialisedObject fileSerialisedObject = addRecord.getSerialisedObject();
                    SerialisedObject serialisedObject = upgrade ?
                        theSerialiser.upgrade(fileSerialisedObject, currentFileVersion) :
                        fileSerialisedObject;
                    // A later add for the same key replaces the earlier object but keeps its
                    // original position in iteration order. Removing and re-adding a key moves it
                    // to the end. Rewrites follow this order.
                    theCurrentSerialisedObjects.put(serialisedObject.getKey(), serialisedObject);
                } else if (record instanceof RemoveSerialisedObjectRecord) {
                    final RemoveSerialisedObjectRecord removeRecord = (RemoveSerialisedObjectRecord) record;
                    theCurrentSerialisedObjects.remove(removeRecord.getKey());
                }
                record = reader.readNext();
            }

            // File successfully loaded so move it to backup
            atomicMove(theFilePath, theBackupPath);
        } catch (IOException ex) {
            LOG.error("PERSISTENCE_SERIALISABLE_READ_FAILURE", theFilePath);
            throw new PersistenceException("Unable to read " + theFilePath, ex);
        }
    }

    @Override
    public final synchronized void start() {
        // Once stopped, start() schedules nothing. An exception thrown by compact() suppresses all
        // later runs of this schedule.
        if (!thisIsClosed) {
            // Schedule compaction
            theCompactFuture =
                theExecutorService.scheduleWithFixedDelay(
                    this::compact,
                    COMPACTION_INTERVAL,
                    COMPACTION_INTERVAL,
                    TimeUnit.SECONDS);
        }
    }

    @Override
    public final synchronized void add(T object) {
        SerialisedObject serialised = serialise(object);
        // Adding a new key leaves nothing stale, so only a replacement requires compaction.
        if (theCurrentSerialisedObjects.put(serialised.getKey(), serialised) != null) {
            // Replacing an existing object leaves a stale record in the file.
            thisNeedsCompaction = true;
        }

        // The map is updated before the write, so a rewrite after a failed write still includes
        // this object.
        writeRecord(new AddSerialisedObjectRecord(serialised));
    }

    /**
     * Serialise the object using the store's serialiser.
     *
     * @param object The object.
     * @return A {@code SerialisedObject} instance.
     */
    protected final SerialisedObject serialise(T object) {
        return theSerialiser.serialise(object);
    }

    @Override
    public final synchronized void remove(String name) {
        final SerialisedKey key = new SerialisedKey(theStoreType, name);
        // Removing an absent key still appends a remove record but does not trigger compaction.
        if (theCurrentSerialisedObjects.remove(key) != null) {
            thisNeedsCompaction = true;
        }

        writeRecord(new RemoveSerialisedObjectRecord(key));
    }

    /**
     * Write a record to the store file. If write fails, try to recover by compacting.
     *
     * @param record The record to write.
     */
    private void writeRecord(final SerialisedObjectRecord record) {
        // After stop() the in-memory map is still updated, but nothing more is written to the
        // file.
        if (!thisIsClosed) {
            try {
                theCurrentWriter.write(record);
            } catch (IOException ex) {
                // add and remove never report write failures to their callers.
                recoverFromWriteFailure();
            }
        }
    }

    /**
     * Attempt to recover from a write failure
     */
    private void recoverFromWriteFailure() {
        // Try to recover by compacting. This should trigger a rewrite of the whole file.
        thisNeedsCompaction = true;
        try {
            // Called with the monitor already held; compact() is synchronized on the same object,
            // so it re-enters rather than blocking.
            compact();
        } catch (UncheckedIOException ex) {
            logWriteFailure(ex);
            // If recovery fails, the store closes; later changes are kept only in memory.
            stop();
        }
    }

    @Override
    public final synchronized void restore(Consumer<T> consumer) {
        Iterator<Map.Entry<SerialisedKey, SerialisedObject>> iterator =
            theCurrentSerialisedObjects.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<SerialisedKey, SerialisedObject> entry = iterator.next();
            SerialisedObject serialised = entry.getValue();
            try {
                // Only SerialisedObjectException drops an entry. Removing through the iterator
                // avoids ConcurrentModificationException. Other exceptions from the consumer end
                // the restore.
                consumer.accept(theSerialiser.deserialise(serialised));
            } catch (SerialisedObjectException ex) {
                iterator.remove();
                writeRecord(new RemoveSerialisedObjectRecord(entry.getKey()));
                thisNeedsCompaction = true;
                LOG.error("PERSISTENCE_FAILED_TO_RESTORE_SERIALISABLE_OBJECT", serialised, ex);
            }
        }
    }

    @Override
    public synchronized List<SerialisedObject> getObjectsSnapshot() {
        // A new list, so callers can iterate it without holding this store's lock.
        return new ArrayList<>(theCurrentSerialisedObjects.values());
    }

    /**
     * Compact the file of records.
     */
    final synchronized void compact() {
        // Scheduled runs do nothing unless a replacement, removal or write failure has left stale
        // records.
        if (!thisNeedsCompaction || thisIsClosed) {
            return;
        }

        try {
            // The writer is closed before the file it writes to is moved away.
            theCurrentWriter.close();
        } catch (IOException ex) {
            LOG.warn("PERSISTENCE_SERIALISABLE_COMPACTION_WARNING", theFilePath, ex);
            throw new UncheckedIOException(ex);
        }

        try {
            // This fails if a backup still exists from an earlier run, so an existing backup is
            // never overwritten.
            atomicMove(theFilePath, theBackupPath);
        } catch (IOException ex) {
            LOG.warn("PERSISTENCE_SERIALISABLE_COMPACTION_WARNING", theFilePath, ex);
            throw new UncheckedIOException(ex);
        }

        // Write everything to a new file. If this fails, the backup file is kept.
        writeCompacted();

        try {
            // A backup that cannot be deleted makes the next compaction's move fail and blocks the
            // next startup.
            Files.deleteIfExists(theBackupPath);
        } catch (IOException ex) {
            LOG.error("PERSISTENCE_FILE_DELETE_FAILED", theBackupPath, ex);
        }

        // Cleared only on success; every failure above throws before reaching this line.
        thisNeedsCompaction = false;
    }


    /**
     * Create the compacted file and write all current records to it.
     *
     * @throws UncheckedIOException if the compaction fails
     */
    private void writeCompacted() throws UncheckedIOException {
        try {
            // On success theCurrentWriter is the writer for the new file and receives later
            // appends.
            writeCurrentStateToFile();
            return;
        } catch (IOException ex) {
            LOG.error("PERSISTENCE_SERIALISABLE_COMPACTION_ERROR",
                new Object[] {theFilePath, theBackupPath, ex});

            // Close the partially written file; a failure to close is only logged
            try {
                theCurrentWriter.close();
            } catch (IOException ex2) {
                LOG.warn("UNEXPECTED_ERROR", "Unable to close " + theFilePath, ex2);
            }
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Write all current (non-removed) serialised objects to the current store file.
     *
     * @throws IOException if something fails while writing the file
     */
    private synchronized void writeCurrentStateToFile() throws IOException {

        // The last write is the only one for which we need to wait
        theCurrentWriter = theWriterFactory.createFileWriter(theFilePath);
        // Seeded with a completed future so that, for an empty store, the wait returns at once.
        CompletableFuture<?> lastWrite = CompletableFuture.completedFuture(null);
        for (SerialisedObject serialised : theCurrentSerialisedObjects.values()) {
            lastWrite = theCurrentWriter.writeAsync(new AddSerialisedObjectRecord(serialised));
        }
        theCurrentWriter.waitForFuture(lastWrite);
    }

    @Override
    public final synchronized void stop() {
        if (!thisIsClosed) {
            // This waits for current compaction to complete.
            if (theCompactFuture != null) {
                // cancel(false) does not interrupt a compaction that is already running.
                theCompactFuture.cancel(false);
                theCompactFuture = null;
            }

            // Just close the current writer, but only once
            try {
                theCurrentWriter.close();
            } catch (IOException ex) {
                // If this fails leave the file open with errors - not much we can do about it.
                LOG.warn("UNEXPECTED_ERROR", "Error closing store file " + theFilePath, ex);
            }

            // Set even when closing failed, so later writes and compactions are skipped.
            thisIsClosed = true;
        }
    }

    /**
     * Write an error to LOG when write fails.
     *
     * @param ex The exception.
     */
    private void logWriteFailure(Exception ex) {
        LOG.error("PERSISTENCE_SERIALISABLE_WRITE_FAILURE",
            new Object[] {theFilePath, theBackupPath, ex});
    }

    /**
     * Move a file from a path to another. This will be atomic if possible, but this is best effort.
     *
     * @param from The source path.
     * @param to The destination path.
     *
     * @throws IOException If the destination exists or cannot be created
     */
    private static void atomicMove(Path from, Path to) throws IOException {
        // An atomic move may replace an existing target, so this explicit check keeps a backup
        // from being overwritten.
        if (Files.exists(to)) {
            throw new FileAlreadyExistsException(to.toString());
        }
        try {
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
        } catch (final AtomicMoveNotSupportedException ex) {
            LOG.warn("PERSISTENCE_ATOMIC_MOVE_FAILURE", from, to);
            // This fallback move is not atomic.
            Files.move(from, to);
        }
    }
}
