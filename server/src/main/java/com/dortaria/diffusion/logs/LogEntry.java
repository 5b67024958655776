/*
 * Records each log entry as its start byte offset, first line number, byte length and a CRC32 of
 * its bytes, so the entry can be found again and checked without keeping its text in memory.
 * Reader splits a stream into entries: a line containing at least two '|' bytes starts a new
 * entry, and the lines after it without them are added to that entry. Reader.read returns one
 * entry per call, holding it back until the next entry's first line or the end of the stream shows
 * that it is complete, and the iterator wraps read. The static hasChanged checks a contiguous
 * block of bytes against the checksums of consecutive entries.
 */
package com.dortaria.diffusion.logs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.CRC32;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * Content of a single entry in the monitored log
 *
 */
@Immutable
final class LogEntry {

    private final long position;
    private final long lineNumber;
    /**
     * Includes the entry's line terminators, because readLine keeps the '\n', so position plus
     * length is where the next entry starts.
     */
    private final int length;
    private final long checksum;

    LogEntry(long position, long lineNumber, byte[] content) {
        this.position = position;
        this.lineNumber = lineNumber;
        this.length = content.length;
        // Only the checksum is kept, not the content itself.
        this.checksum = crc32(content);
    }

    public long getChecksum() {
        return this.checksum;
    }

    public long getLineNumber() {
        return this.lineNumber;
    }

    /**
     * @return zero-based byte position of the start of the log entry.
     */
    public long getPosition() {
        return this.position;
    }

    public int getLength() {
        return this.length;
    }

    private static long crc32(byte[] bytes, int offset, int length) {
        final CRC32 checksum = new CRC32();

        checksum.update(bytes, offset, length);

        return checksum.getValue();
    }

    private static long crc32(byte[] bytes) {
        return crc32(bytes, 0, bytes.length);
    }

    boolean hasChanged(byte[] bytes, int bytesOffset, int bytesLength) {
        // True when the CRC32 of the given range differs. An equal checksum does not strictly
        // prove that the bytes are identical.
        return this.checksum != crc32(bytes, bytesOffset, bytesLength);
    }

    @Override
    public String toString() {
        return String.format("LogEntry [lineNumber=%d, position=%d, length=%d, " + "checksum=%d]", this.lineNumber, this.position, this.length, this.checksum);
    }

    public static boolean hasChanged(List<LogEntry> entries, byte[] bytes) {
        // Entries must be consecutive in file order, and bytes must begin at the first entry's
        // position. For lengths 40 and 25, the bytes at offsets 0 to 39 and then 40 to 64 are
        // checked.
        int bytesOffset = 0;

        for (LogEntry entry : entries) {
            if (entry.hasChanged(bytes, bytesOffset, entry.getLength())) {
                return true;
            }
            bytesOffset += entry.getLength();
        }

        return false;
    }

    @NotThreadSafe
    static final class Reader implements Iterable<LogEntry> {
        private final InputStream is;

        private final ByteArrayOutputStream lineBytes = new ByteArrayOutputStream(80);
        private final ByteArrayOutputStream entryBytes = new ByteArrayOutputStream(80); // Estimated ~ 80 chars

        private long location; // starting location for the next line to be read from the input stream
        private long lineNumber;

        private long entryLocation; // starting location for the current log entry that is being read from the input stream
        private long entryLineNumber;

        private Reader(InputStream is, long location, long lineNumber) throws FileNotFoundException {
            this.is = new BufferedInputStream(is);
            // One less than the given number, because the first readLine increments it.
            this.lineNumber = lineNumber - 1; // This will be increased below
            this.location = location;
            this.entryLocation = location;
            // If the stream starts with lines that have fewer than two '|', those lines are
            // credited to this starting position and line number.
            this.entryLineNumber = lineNumber;
        }

        private boolean readLine() throws IOException {
            // Counts every '|' anywhere in the line. For example, "INFO|main|started\n" has two
            // and starts an entry, while "  at Foo.bar\n" has none and continues the current one.
            int b, upbars = 0;
            this.lineBytes.reset();
            while (true) {
                b = this.is.read();
                // The end-of-stream marker is neither stored nor counted, so location advances
                // only for bytes that were actually read.
                if (-1 != b) {
                    this.lineBytes.write(b);
                    this.location++;
                }
                // A '\n' has already been written to lineBytes by this point, so each line keeps
                // its terminator.
                if (b == '|') {
                    upbars++;
                } else if (b == -1 || b == '\n') {
                    break;
                }
            }
            this.lineNumber++;
            return upbars >= 2;
        }

        /**
         * Continuously read from the input stream {@link Reader#is} to accumulate bytes for a log entry.
         * Once a log entry is ready, it is returned.
         */
        public LogEntry read() throws IOException {
            LogEntry result;
            for (;;) {
                // Taken before the read, so a new entry starts at the byte offset of its first
                // line.
                final long lineLocation = this.location;
                final boolean isNewEntry = readLine();
                // An empty line buffer only occurs at the end of the stream, since even a blank
                // line holds its '\n'.
                if (this.lineBytes.size() == 0) {
                    if (this.entryBytes.size() == 0) {
                        return null; // No more log entries as we have reached end of file
                    } else {
                        // The last buffered entry is returned at the end of the stream. Resetting
                        // the buffer makes the next call return null.
                        result = new LogEntry(this.entryLocation, this.entryLineNumber, this.entryBytes.toByteArray());
                        this.entryBytes.reset();
                        break;
                    }
                } else if (isNewEntry) {
                    // The first entry line seen while nothing is buffered yields null, so the loop
                    // keeps reading rather than returning.
                    result = this.entryBytes.size() == 0 ? null : new LogEntry(this.entryLocation, this.entryLineNumber, this.entryBytes.toByteArray());
                    this.entryLocation = lineLocation;
                    this.entryLineNumber = this.lineNumber;
                    this.entryBytes.reset();
                    // The new line begins the buffered entry, which a later call returns.
                    this.lineBytes.writeTo(this.entryBytes);

                    if (result != null) {
                        break;
                    }
                } else {
                    // A continuation line is added to the current entry.
                    this.lineBytes.writeTo(this.entryBytes);
                }
            }

            return result;
        }

        public static Reader forStream(InputStream is, long position, long lineNumber) throws FileNotFoundException {
            return new Reader(is, position, lineNumber);
        }

        @Override
        public Iterator<LogEntry> iterator() {
            return new LogEntryIterator();
        }

        private class LogEntryIterator implements Iterator<LogEntry> {
            private LogEntry entry = null;

            @Override
            public boolean hasNext() {
                // A pending entry is kept, so repeated calls to hasNext do not consume entries.
                if (entry != null) {
                    return true;
                }
                try {
                    // hasNext reads the next entry only when none is pending, and next hands it
                    // over. An IOException ends iteration as if at end of stream.
                    entry = read();
                } catch (IOException e) {
                    return false;
                }
                return entry != null;
            }

            @Override
            public LogEntry next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                final LogEntry result = entry;
                // Cleared so that the next hasNext call reads a fresh entry.
                entry = null;
                return result;
            }
        }
    }
}
