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
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Common implementation of a file record store that backs a store of serialised
 * objects that are keyed by a name and type.
 * <P>
 * The store holds the current state in memory and new objects and removals are
 * appended to a file which is periodically compacted with a backup taken
 * prior to compaction.
 * <P>
 * The persistent file is compacted if an object is replaced or removed. During
 * compaction the current file is renamed as a backup and the current objects
 * are written to a new file. If a backup file exists when the store is
 * created a PersistenceException is thrown and manual recovery is required.
 */
@ThreadSafe
/* package */ abstract class SerialisedObjectFileStoreImpl<T> implements SerialisedObjectFileStore<T> {
    private static final Logger LOG = I18nLogger.getLogger(SerialisedObjectFileStoreImpl.class);

    /*
     * The file and backup file suffices.
     */
    /* package */ static final String FILE_SUFFIX = ".store";
    /* package */ static final String BACKUP_SUFFIX = ".backup";

    /**
     * Buffer size for reading records.
     */
    /* package */ static final int READ_BUFFER_SIZE = 16 * 1024;

    /**
     * Compaction interval.
     */
    /* package */ static final long COMPACTION_INTERVAL = 3600L;      // 1 Hour in seconds

    private final FileRecordWriterFactory theWriterFactory;
    private final Path theFilePath;
    private final Path theBackupPath;
    private final ScheduledExecutorService theExecutorService;
    private final PersistenceSerialiser<T> theSerialiser;
    private final SerialisedKey.Type theStoreType;

    // Structural lock on the below objects and flags
    //      thisNeedsCompaction    - indicates if the file needs compaction
    //      thisIsClosed           - if true the store is closed and no more records are written
    // The following objects are only allowed to be changed under this lock
    @GuardedBy("this") private FileRecordWriter theCurrentWriter;
    /**
     * Insertion order is the order records are rewritten during compaction. Replacing an existing
     * key keeps its original position, so replaying the file rebuilds the same map.
     */
    @GuardedBy("this") private final Map<SerialisedKey, SerialisedObject> theCurrentSerialisedObjects =
            new LinkedHashMap<>();
    @GuardedBy("this") private boolean thisNeedsCompaction;
    @GuardedBy("this") private boolean thisIsClosed;
    /**
     * Null before start() and after stop().
     */
    @GuardedBy("this") private ScheduledFuture<?> theCompactFuture; // Null when not started

    /* package */ SerialisedObjectFileStoreImpl(
            String fileName,
            SerialisedKey.Type storeType,
            FileRecordFactories fileFactories,
            ServerThreadPools threadPools,
            PersistenceSerialiser<T> serialiser) throws PersistenceException {
        thisNeedsCompaction = false;
        thisIsClosed = false;
        theCompactFuture = null;

        theStoreType = storeType;
        theSerialiser = serialiser;

        // Set up the file and backup file paths
        final Path storePath = fileFactories.getPersistenceDirectoryPath();
        // For example, a fileName of "x" gives "x.store" and "x.backup" in the persistence
        // directory.
        theFilePath = storePath.resolve(fileName + FILE_SUFFIX);
        theBackupPath = storePath.resolve(fileName + BACKUP_SUFFIX);

        // If the store backup file exists, manual recovery is required
        if (Files.exists(theBackupPath)) {
            LOG.error("PERSISTENCE_SERIALISABLE_BACKUP_EXISTS", theFilePath, theBackupPath);
            throw new PersistenceException("Backup file " + theBackupPath + " exists - manual recovery required");
        }

        // Load the current state into memory and then write
        // the current compacted state to the file, removing the backup
        // once we succeed
        loadCurrentFile(fileFactories);
        theWriterFactory = fileFactories.createFileWriterFactory();
        try {
            writeCurrentStateToFile();
            Files.deleteIfExists(theBackupPath);
        }
        catch (IOException ex) {
            logWriteFailure(ex);
            throw new PersistenceException("Unable to write compacted " + theFilePath, ex);
        }

        theExecutorService = threadPools.getBackgroundThreadPool();
    }

    /**
     * Loads the state from disk. The file is read, populating the current
     * state, the file is closed and moved to the backup path.
     *
     * @throws PersistenceException If it is not possible to open, read or move the file
     */
    private void loadCurrentFile(FileRecordFactories fileFactories) throws PersistenceException {
        // Attempt to read the file (it may not exist)
        if (!Files.exists(theFilePath)) {
            // No file means an empty store; the constructor then creates a file with no records.
            return;
        }

        // Create the file reader factory and reader and read the records
        try (FileRecordReader<SerialisedObjectRecord> reader =
                fileFactories.createFileReaderFactory(SerialisedObjectRecord.class, READ_BUFFER_SIZE)
                    .createFileReader(theFilePath)) {
            final FileVersion currentFileVersion = reader.getFileVersion();
            // Decided once from the file header; when set, every add record is passed through the
            // serialiser's upgrade.
            final boolean upgrade = currentFileVersion.isEarlierThan(FileVersion.CURRENT_VERSION);
            for (SerialisedObjectRecord record = reader.readNext(); record != null; record = reader.readNext()) {
                if (record instanceof AddSerialisedObjectRecord) {
                    final SerialisedObject fileSerialisedObject = ((AddSerialisedObjectRecord) record).getSerialisedObject();
                    final SerialisedObject serialisedObject = upgrade
                                   ? theSerialiser.upgrade(fileSerialisedObject, currentFileVersion)
                                   : fileSerialisedObject;
                    // Replay order matters: a later add for the same key replaces the earlier one,
                    // and removing an absent key does nothing.
                    theCurrentSerialisedObjects.put(serialisedObject.getKey(), serialisedObject);
                }
                else if (record instanceof RemoveSerialisedObjectRecord) {
                    theCurrentSerialisedObjects.remove(((RemoveSerialisedObjectRecord) record).getKey());
                }
            }

            // Atomically rename the file, leaving the existing file as a backup
            atomicMove(theFilePath, theBackupPath);
        }
        catch (IOException ex) {
            LOG.error("PERSISTENCE_SERIALISABLE_READ_FAILURE", theFilePath);
            throw new PersistenceException("Unable to read " + theFilePath, ex);
        }
    }

    @Override
    public final synchronized void start() {
        if (!thisIsClosed) {
            // Fixed delay, so the first run is one hour after start and each later run is one hour
            // after the previous one ends. An exception thrown by compact ends all later scheduled
            // runs.
            theCompactFuture = theExecutorService.scheduleWithFixedDelay(
                this::compact, COMPACTION_INTERVAL, COMPACTION_INTERVAL, TimeUnit.SECONDS);
        }
    }

    @Override
    public final synchronized void add(T object) {
        final SerialisedObject serialised = serialise(object);

        // If we're overwriting an existing key, make sure we compact the store
        if (theCurrentSerialisedObjects.put(serialised.getKey(), serialised) != null) {
            thisNeedsCompaction = true;
        }

        // The map is updated before the write, so if the write fails, recovery can rewrite the
        // full state including this change.
        writeRecord(new AddSerialisedObjectRecord(serialised));
    }

    protected final SerialisedObject serialise(T object) {
        return theSerialiser.serialise(object);
    }

    @Override
    public final synchronized void remove(String name) {
        // If we are removing a key, make sure we compact the store
        final SerialisedKey key = new SerialisedKey(theStoreType, name);
        // Removing an absent name still appends a remove record, but the file gains nothing to
        // compact.
        if (theCurrentSerialisedObjects.remove(key) != null) {
            thisNeedsCompaction = true;
        }

        writeRecord(new RemoveSerialisedObjectRecord(key));
    }

    /**
     * Attempts to write a record to the file, if this is not possible it attempts to recover
     * through the compaction process, which writes the current state to a new file. If
     * recovery fails the store is stopped.
     *
     * @param record The record to write
     */
    private void writeRecord(SerialisedObjectRecord record) {
        // The store can become closed due to an I/O failure
        if (!thisIsClosed) {
            try {
                theCurrentWriter.write(record);
            } catch (IOException ex) {
                recoverFromWriteFailure();
            }
        }
    }

    private void recoverFromWriteFailure() {
        // Forces compact to rewrite the file even if nothing was replaced or removed.
        thisNeedsCompaction = true;

        // Try and recover by compacting the store - if this fails
        // stop the compaction task and writer
        try {
            // compact reports failure as UncheckedIOException; the store is then stopped and all
            // later writes are skipped.
            compact();
        } catch (UncheckedIOException ex) {
            logWriteFailure(ex);
            stop();
        }
    }

    @Override
    public final synchronized void restore(Consumer<T> consumer) {
        // An explicit iterator lets bad entries be removed mid-loop. The consumer runs under the
        // store lock and must not add or remove through this store while the loop runs.
        for (final Iterator<Map.Entry<SerialisedKey, SerialisedObject>> iterator =
                theCurrentSerialisedObjects.entrySet().iterator(); iterator.hasNext();) {

            final Map.Entry<SerialisedKey, SerialisedObject> entry = iterator.next();
            final SerialisedObject serialised = entry.getValue();

            try {
                consumer.accept(theSerialiser.deserialise(serialised));
            }
            catch (SerialisedObjectException ex) {
                // The bad entry is dropped from memory and a remove record is appended so it is
                // not restored again. Compaction then drops its add record from the file.
                iterator.remove();
                writeRecord(new RemoveSerialisedObjectRecord(entry.getKey()));

                thisNeedsCompaction = true;

                // Log the invalid object - manual intervention required
                LOG.error("PERSISTENCE_FAILED_TO_RESTORE_SERIALISABLE_OBJECT", serialised, ex);
            }
        }
    }

    @Override
    public synchronized List<SerialisedObject> getObjectsSnapshot() {
        // A copy, so callers can iterate without holding the store lock.
        return new ArrayList<>(theCurrentSerialisedObjects.values());
    }

    /*
     * Compacts the store if required and possible.
     * <P>
     * In order to compact the file, the current writer is closed and the
     * current file is renamed as a backup. The current objects are then
     * written to a new store file and the backup file is deleted. If the
     * compaction fails, the error is logged and an unchecked I/O exception
     * is thrown.
     */
    /* package */ final synchronized void compact() {
        // If the current file needs to be compacted and we are available to do so write
        // the current state
        if (thisNeedsCompaction && !thisIsClosed) {
            // Close the current file (not a lot we can do in event of an error if
            // we don't know what the state of the writer is)
            try {
                // Closed before the move so the file is no longer being written when it becomes
                // the backup.
                theCurrentWriter.close();
            } catch (IOException ex) {
                LOG.warn("PERSISTENCE_SERIALISABLE_COMPACTION_WARNING", theFilePath, ex);
                throw new UncheckedIOException(ex);
            }

            // Rename the file to backup
            try {
                // Fails if a backup already exists, so an earlier backup is never overwritten.
                atomicMove(theFilePath, theBackupPath);
            } catch (IOException ex) {
                LOG.warn("PERSISTENCE_SERIALISABLE_COMPACTION_WARNING", theFilePath, ex);
                throw new UncheckedIOException(ex);
            }
            // Now open a new writer writing current state to the file
            this.writeCompacted();

            // Compaction has succeeded - make sure the backup file is no longer present
            try {
                // A leftover backup here is only logged, but it makes the next compaction's move
                // and the next construction fail.
                Files.deleteIfExists(theBackupPath);
            } catch (IOException ex) {
                LOG.error("Unable to delete backup file " + theBackupPath, ex);
            }

            // Reached only on success; any throw above leaves the flag set.
            thisNeedsCompaction = false;
        }
    }

    private void writeCompacted() throws UncheckedIOException {
        try {
            writeCurrentStateToFile();
        }
        catch (IOException ex) {
            // The backup file is left in place
            LOG.error("PERSISTENCE_SERIALISABLE_COMPACTION_ERROR", theFilePath, theBackupPath, ex);

            // Close the writer on the unrecoverable error
            try {
                theCurrentWriter.close();
            } catch (IOException ex2) {
                LOG.warn("Unable to close " + theFilePath, ex2);
            }

            throw new UncheckedIOException(ex);
        }
    }

    private void writeCurrentStateToFile() throws IOException {
        // Create the writer
        theCurrentWriter = theWriterFactory.createFileWriter(theFilePath);

        for (SerialisedObject serialised: theCurrentSerialisedObjects.values()) {
            theCurrentWriter.write(new AddSerialisedObjectRecord(serialised));
        }
    }

    @Override
    public final synchronized void stop() {
        // Idempotent. Once closed, start, writeRecord and compact do nothing.
        if (!thisIsClosed) {
            if (theCompactFuture != null) {
                // No interrupt is needed: compact is synchronized, so it cannot be running while
                // this lock is held, and a queued run will see the closed flag.
                theCompactFuture.cancel(false);
                theCompactFuture = null;
            }

            try {
                theCurrentWriter.close();
            } catch (IOException ex) {
                LOG.warn("Error closing store file " + theFilePath, ex);
            }

            // Set even if closing failed.
            thisIsClosed = true;
        }
    }

    private void logWriteFailure(Exception ex) {
        LOG.error("PERSISTENCE_SERIALISABLE_WRITE_FAILURE", theFilePath, theBackupPath, ex);
    }

    /**
     * Atomically rename.
     *
     * @param from The source
     * @param to The target
     * @throws IOException If the file cannot be moved
     */
    private static void atomicMove(Path from, Path to) throws IOException {
        // With ATOMIC_MOVE, whether an existing target is replaced depends on the platform, so
        // this check keeps an existing backup from being overwritten.
        if (Files.exists(to)) {
            throw new FileAlreadyExistsException(to.toString());
        }
        // Fall back to a non-atomic move if atomic moves are not supported
        try {
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (AtomicMoveNotSupportedException ex) {
            LOG.warn("PERSISTENCE_ATOMIC_MOVE_FAILURE", from, to);
            // Without REPLACE_EXISTING this also fails if the target exists.
            Files.move(from, to);
        }
    }
}
