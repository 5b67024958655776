/*
 * Persists usage records as JSON strings in an active file obtained from UsageFiles, framing each
 * file with a header record when it is created and a footer record (record count and checksum)
 * when it is closed. start recovers the active directory and opens the first file. writeToFile
 * maps each record to JSON and, when the writer's write returns true, closes and archives the file
 * and opens the next one. stop closes the current file. Compare-and-set on thisIsRunning makes a
 * repeated start or stop do nothing, and creating, switching and closing files all happen while
 * holding this object's monitor. The instance identifier is expected to be set before start, since
 * each filename and header embeds it.
 */
package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.server.start.FatalStartException;
import com.dortaria.diffusion.usage.json.ObjectToJsonStringMapper;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Base usage filesystem that stores usage records as JSON lines in an active
 * file, which is archived when it is full or when the filesystem is stopped.
 **/
@ThreadSafe
abstract class AbstractUsageFileSystem implements UsageFileSystem {

    private static final Logger LOG =
        I18nLogger.getLogger(AbstractUsageFileSystem.class);
    private final UsageFiles theUsageFiles;
    /**
     * Zero-padded fields from year down to second, joined by underscores, so each filename begins
     * with a timestamp that sorts in creation order.
     */
    private static final DateTimeFormatter FORMATTER =
        DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss");

    private final ObjectToJsonStringMapper theObjectToStringMapper;

    @GuardedBy("this")
    private String theInstanceIdentifier;

    @GuardedBy("this")
    private long theInstanceStartTime;

    /**
     * Null before start, after stop and after a failed header write; replaced on every rotation.
     */
    @GuardedBy("this")
    private UsageFileWriter theActiveFileWriter;

    @GuardedBy("this")
    private final AtomicBoolean thisIsRunning = new AtomicBoolean(false);

    /**
     * Incremented once per created file, so the first header carries 1; stop does not reset it, so
     * a restart continues the sequence.
     */
    @GuardedBy("this")
    private final AtomicInteger theFileNumber = new AtomicInteger(0);

    /**
     * The file system upon which activity will be persisted.
     *
     * @param directories the directories used for usage files
     * @param objectToStringMapper mapper to convert usage records to JSON
     */
    protected AbstractUsageFileSystem(
        Directories directories,
        ObjectToJsonStringMapper objectToStringMapper) {
        // Builds a UsageFilesImpl over the given directories; the other constructor accepts any
        // UsageFiles.
        this(new UsageFilesImpl(directories), objectToStringMapper);
    }

    protected AbstractUsageFileSystem(
        UsageFiles usageFiles,
        ObjectToJsonStringMapper objectToStringMapper) {
        theUsageFiles = usageFiles;
        theObjectToStringMapper = objectToStringMapper;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.usage.persistence.UsageFileSystem#setInstanceIdentifier(java.lang.String)
     */
    @Override
    public final synchronized void setInstanceIdentifier(String instanceIdentifier) {
        theInstanceIdentifier = instanceIdentifier;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.usage.persistence.UsageFileSystem#setInstanceStartTime(long)
     */
    @Override
    public final void setInstanceStartTime(long instanceStartTime) {
        theInstanceStartTime = instanceStartTime;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.usage.persistence.UsageFileSystem#start()
     */
    @Override
    public final void start() {
        // Only the caller that flips the flag from false to true opens a file, so a second start
        // while running does nothing.
        if (thisIsRunning.compareAndSet(false, true)) {
            synchronized (this) {
                assert(theInstanceIdentifier != null);
                // Recovery runs before the new file is created, so its effect on the active
                // directory comes before the new file exists there.
                theUsageFiles.recoverActiveDirectory();
                try {
                    createActiveFile();
                }
                catch (IOException ex) {
                    // Failing to create the first file aborts startup rather than leaving the
                    // system running with no writer.
                    throw new FatalStartException(
                        "Unable to create usage file",
                        ex);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.usage.persistence.UsageFileSystem#write(com.dortaria.diffusion.usage.snapshot.UsageSnapshot)
     */
    @Override
    public final CompletableFuture<Void> write(UsageSnapshot usageSnapshot) {
        return doWrite(usageSnapshot);
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.usage.persistence.UsageFileSystem#stop()
     */
    @Override
    public final void stop() {
        // Only the caller that flips the flag from true to false closes the file; a close failure
        // is logged rather than thrown, and the flag stays false.
        if (thisIsRunning.compareAndSet(true, false)) {
            synchronized (this) {
                try {
                    closeActiveFile();
                }
                catch (IOException ex) {
                    LOG.error("USAGE_FILE_SYSTEM_CLOSE_FAILURE", ex);
                }
            }
        }
    }

    @GuardedBy("caller")
    protected final synchronized CompletableFuture<Void> writeToFile(final Object usageRecord) {
        // Records that arrive before start or after stop are dropped, and the caller still gets a
        // successfully completed future.
        if (thisIsRunning.get()) {
            try {
                final String jsonString = theObjectToStringMapper.apply(usageRecord);
                // A true result triggers rotation: the current file gets its footer and is
                // archived, and a fresh file is opened before this method returns.
                if (theActiveFileWriter.write(jsonString)) {
                    switchActiveFile();
                }
            }
            catch (IOException ex) {
                // An IOException from writing or rotation is returned as a failed future rather
                // than thrown.
                return CompletableFutures.failedFuture(ex);
            }
        }
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    /**
     * Overridable hook; by default the snapshot is wrapped and written synchronously through
     * writeToFile.
     */
    protected CompletableFuture<Void> doWrite(UsageSnapshot usageSnapshot) {
        return writeToFile(new UsageSnapshotUsageRecord(usageSnapshot));
    }

    @GuardedBy("caller")
    private void createActiveFile()
        throws IOException {
        // The same name is used both to create the writer and inside the header.
        final String filename = generateFileName();
        theActiveFileWriter = theUsageFiles.createActiveFileWriter(filename);
        try {
            // The file number is incremented before the header is written, so it advances even
            // when writing the header fails.
            theActiveFileWriter.writeHeader(
                theObjectToStringMapper.apply(
                    new UsageHeaderUsageRecord(
                        new UsageHeader(
                            1,
                            filename,
                            theInstanceIdentifier,
                            theInstanceStartTime,
                            theFileNumber.incrementAndGet()))));
        }
        catch (IOException ex) {
            // If the header cannot be written, the new file is deleted and the writer cleared
            // before the exception is rethrown.
            theActiveFileWriter.delete();
            theActiveFileWriter = null;
            throw ex;
        }
        LOG.info("USAGE_FILE_CREATED", filename);
    }

    private String generateFileName() {
        // For example, identifier abc produces a name of the form
        // <yyyy_MM_dd_HH_mm_ss>_abc.ndjson.
        return LocalDateTime.now().format(FORMATTER) + "_" + theInstanceIdentifier + ".ndjson";
    }

    @GuardedBy("caller")
    private void switchActiveFile()
        throws IOException {
        // The close must come first, because createActiveFile overwrites theActiveFileWriter and
        // the full file would otherwise get no footer and never be archived.
        closeActiveFile();
        createActiveFile();
    }

    @GuardedBy("caller")
    private void closeActiveFile()
        throws IOException {
        final int count = theActiveFileWriter.getCount();
        // A file holding no records is deleted instead of archived.
        if (count == 0) {
            theActiveFileWriter.delete();
            theActiveFileWriter = null;
            return;
        }
        // The footer records the count and the writer's checksum; for example, 250 records give
        // count 250. It is written before the file is archived.
        theActiveFileWriter.close(
            theObjectToStringMapper.apply(
                new UsageFooterUsageRecord(
                    new UsageFooter(
                        count,
                        theActiveFileWriter.getChecksum()))));
        theUsageFiles.archiveActiveFile(theActiveFileWriter);
        LOG.info("USAGE_FILE_ARCHIVED", theActiveFileWriter);
        theActiveFileWriter = null;
    }

    /**
     * Needs an active file; theActiveFileWriter is null before start and after stop.
     */
    synchronized final String getCurrentActiveFileName() {
        return theActiveFileWriter.getFileName();
    }

    /**
     * Read without the lock; returns the number of files created so far.
     */
    final int getFileNumber() {
        return theFileNumber.get();
    }
}
