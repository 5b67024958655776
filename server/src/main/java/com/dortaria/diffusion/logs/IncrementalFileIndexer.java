package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.command.commands.log.LogEntriesRequest;
import com.dortaria.diffusion.command.commands.log.LogEntriesResponse;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Given a path to a Diffusion log file, performs incremental indexing of the
 * file to support querying.
 *
 */
@ThreadSafe
final class IncrementalFileIndexer implements FileIndexer {
    private static final Logger LOG = LoggerFactory.getLogger(IncrementalFileIndexer.class);

    private final Path path;

    /**
     * The index we generate on the file. The index is held in memory, so
     * constrain the name/value for the custom monitored logfile to manageable
     * sizes in a production environment.
     */
    @GuardedBy("this")
    private final List<LogEntry> index = new ArrayList<>(1024);

    /**
     * The size of the file as at the last indexing operation. The size is used
     * to know if the file has been appended to and indexing needs to be
     * performed. Initialised with an invalid value.
     */
    @GuardedBy("this")
    private long knownFileSize = -1;

    /**
     * An integer identifying the whole contents of the file. This increments in
     * the case of indexing from scratch, and allows us to detect when we are
     * brought incorrect data without having to do expensive vetting.
     */
    @GuardedBy("this")
    private int fileId = 0;

    /**
     * Initialises the monitored log.
     *
     * @param path
     *            the path to the log file to read
     */
    private IncrementalFileIndexer(Path path) {
        this.path = path;
        LOG.trace("path={}", path);
    }

    /**
     * Build an incremental file indexer for the given path.
     *
     * @param logPath
     *            the path for which an indexer is needed
     * @return an index builder using the index strategy
     */
    public static FileIndexer forPath(Path logPath) {
        return new IncrementalFileIndexer(logPath);
    }

    @Override
    public synchronized void performIndex() {
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
            if (index.isEmpty()) {
                LOG.trace("Indexing {} from scratch", path);
                buildIndex(file.getChannel(), index, 0, 1);
            } else if (Files.size(path) == knownFileSize) {
                LOG.trace("No change to {}", path);
            } else if (Files.size(path) < knownFileSize) {
                LOG.trace("Log {} was truncated or replaced. Reindexing from scratch", path);
                index.clear();
                buildIndex(file.getChannel(), index, 0, 1);
                // Increment our file id since this is a different log
                fileId++;
            } else {
                // The case where we have extra content.
                // Go back and check the last entry in the index (in case
                // a log entry got broken across a buffer write.
                LOG.trace("Indexing increment to {}", path);
                file.seek(knownFileSize);
                final LogEntry lastEntry = index.get(index.size() - 1);
                // Re-reading starts at the last indexed entry, not at the old end of file, because
                // that entry may have been incomplete when it was read. It is removed below and
                // replaced by its re-read form plus any new entries.
                file.seek(lastEntry.getPosition());
                final List<LogEntry> newIndexSegment = new ArrayList<>();
                buildIndex(file.getChannel(), newIndexSegment, lastEntry.getPosition(), lastEntry.getLineNumber());
                // Replace the last index entry with the re-read segment
                index.remove(index.size() - 1);
                index.addAll(newIndexSegment);
            }
            // The length of the open file is recorded, and the next run compares Files.size
            // against it.
            knownFileSize = file.length();
        } catch (IOException e) {
            // If aggressive logfile replacement or deletion is going on, we can
            // fail to index the file. So just restart indexing.
            index.clear();
            // -1 matches no real size. The cleared index forces a rebuild from scratch on the next
            // run anyway.
            knownFileSize = -1;
            // Increment our file id since this is a different log
            fileId++;
        }
    }

    private void buildIndex(FileChannel fileChannel, List<LogEntry> result, long position, long lineNumber) throws IOException {
        LogEntry.Reader reader = LogEntry.Reader.forStream(Channels.newInputStream(fileChannel), position, lineNumber);
        // Iteration ends at end of stream or at the first read failure. A failure ends the loop
        // without an exception.
        for (LogEntry entry : reader) {
            result.add(entry);
            // Log message for tracking, less frequent for big files
            if (index.size() % 100_000 == 0) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("entryCount={}", index.size());
                }
            }
        }
    }

    @Override
    public synchronized LogEntriesResponse fetchEntries(LogEntriesRequest rawReq) throws IOException {
        // Ensure the request is within the current index
        LogEntriesRequest req = clamp(rawReq, index.size());

        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
            // A zero count returns no data, but it still carries the current fileId and index
            // size.
            if (req.getEntryCount() == 0) {
                return composeNoOp(req, fileId, index.size());
            } else {
                // The casts rely on the clamped request lying within the index, whose positions
                // fit in an int.
                final LogEntry firstEntry = index.get((int) req.getFirstEntry());
                final LogEntry lastEntry = index.get((int) (req.getFirstEntry() + (req.getEntryCount() - 1)));
                final long seekPos = firstEntry.getPosition();
                // The entries are contiguous, so one read covers them all. For example, first at
                // 100 and last at 400 with length 50 gives 350 bytes.
                final long lastPos = lastEntry.getPosition() + lastEntry.getLength();
                // Java arrays are indexed by int, so the length is capped at Integer.MAX_VALUE.
                int len = (int) Math.min(Integer.MAX_VALUE, lastPos - seekPos);
                final byte[] bytes = new byte[len];

                file.seek(seekPos);
                file.readFully(bytes);

                // Guard against the file changing between the indexing step and the read
                // We perform a reindex, and then compose a no-op with the updated index, so
                // that the requester is aware of the shifted file position
                if (LogEntry.hasChanged(index.subList((int) req.getFirstEntry(), (int) req.getFirstEntry() + (int) req.getEntryCount()), bytes)) {
                    // The monitor is re-entrant, so reindexing from inside this synchronized
                    // method does not deadlock.
                    performIndex();
                    return composeNoOp(req, fileId, index.size());
                }

                return new LogEntriesResponse(req.getFirstEntry(), req.getEntryCount(), fileId, index.size(), firstEntry.getLineNumber(), IBytes.toIBytes(bytes));
            }
        } catch (EOFException ex) {
            // We probably got mid-way through an update to the file
            // fixing the index and trying again with a no op will solve the issue.
            performIndex();
            // EOF means the file holds fewer bytes than the index expects. After reindexing, the
            // response carries no data and the new fileId and size.
            return composeNoOp(req, fileId, index.size());
        }
    }

    @Override
    public Path getPath() {
        return this.path;
    }

    /**
     * Clamp a request to the index: the first entry to at most the index size, and the count to
     * the entries that follow it.
     */
    private static LogEntriesRequest clamp(LogEntriesRequest request, int size) {
        final long first = Math.max(0, Math.min(request.getFirstEntry(), size));
        final long count = Math.max(0, Math.min(request.getEntryCount(), size - first));
        return new LogEntriesRequest(first, count);
    }

    /**
     * A response with no entries, which tells the requester the current file and index size.
     */
    private static LogEntriesResponse composeNoOp(LogEntriesRequest request, int fileId, int size) {
        return new LogEntriesResponse(request.getFirstEntry(), 0, fileId, size, 0, IBytes.toIBytes(new byte[0]));
    }
}
