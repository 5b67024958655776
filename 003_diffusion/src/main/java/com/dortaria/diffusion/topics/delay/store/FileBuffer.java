package com.dortaria.diffusion.topics.delay.store;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Delay queue implementation that stores state on disk when in
 * 'writing' mode, and then switches to streaming off disk when
 * in 'reading' mode.
 *
 */
@NotThreadSafe
final class FileBuffer implements DelayQueueConsumer, Closeable {
    private static final Logger LOG = I18nLogger.getLogger(FileBuffer.class);

    /**
     * Default maximum size of the memory backed buffer before gets flushed to disk.
     *
     * <p>
     * Note, this gets flushed once the estimate grows beyond this value.
     */
    private static final int MEMORY_BUFFER_FLUSH_THRESHOLD =
        Integer.getInteger("diffusion.delayqueue.memorybuffer.size", 1 << 18);

    /**
     * Default size for buffering file input/output.
     */
    private static final int DEFAULT_FILE_BUFFER_SIZE =
        Integer.getInteger("diffusion.delayqueue.filebuffer.writebuffer", 1 << 13);

    /**
     * A constant to estimate the memory requirements for events.
     */
    private static final int NO_BODY_EVENT_MEMORY_ESTIMATE = 7 << 2;

    /**
     * A constant to estimate the memory requirements for events that have a body.
     */
    private static final int BODY_EVENT_MEMORY_ESTIMATE = 96;

    /**
     * Buffer used to store events.
     *
     * <p>
     * The buffer gets flushed to disk periodically to keep memory overhead low.
     */
    private final MemoryBuffer memoryBuffer = new MemoryBuffer();

    /**
     * A pool of buffers used to have file IO reads and writes performed in bulk.
     */
    private final DirectByteBufferPool bufferPool;

    /**
     * A threshold for flushing memory buffer to disk.
     */
    private final int flushThreshold;

    /**
     * The default size of file buffers.
     */
    private final int defaultFileBufferSize;

    /**
     * Buffer backed by file for storing updates on disk.
     */
    private final FileChannel channel;

    /**
     * A limit on how much has been written to the file for reading back.
     */
    private long readLimit;

    /**
     * An estimate of how much data is stored in the memory buffer.
     * <p>
     * Note this starts at zero, despite the file buffer potentially being
     * non-empty.
     */
    private long memoryBufferLengthEstimate;

    /**
     * The state of the buffer.
     * <p>
     * The LSB is used to indicate the mode (READING or WRITING), the
     * rest of the int is used for generations.
     */
    private int state = 0; // Start in writing state.

    /**
     * A buffered reader for data, use when this buffer is being read from.
     */
    private final FileBufferReader fileBufferReader = new FileBufferReader();

    private final Path path;

    private long firstTime = Long.MAX_VALUE;

    /**
     * Create a {@link FileBuffer}.
     *
     * @param path The location to store the durable file data
     * @param bufferPool The pool of buffers from which to obtain byte buffers
     */
    FileBuffer(Path path, DirectByteBufferPool bufferPool) throws IOException {
        this(
            path,
            bufferPool,
            MEMORY_BUFFER_FLUSH_THRESHOLD,
            DEFAULT_FILE_BUFFER_SIZE);
    }

    /**
     * Create a {@link FileBuffer}.
     *
     * @param path The location to store the durable file data
     * @param bufferPool The pool of buffers from which to obtain byte buffers
     * @param flushThreshold The threshold for flushing the memory buffer
     * @param defaultFileBufferSize The default size for file buffers
     */
    FileBuffer(
            Path path,
            DirectByteBufferPool bufferPool,
            int flushThreshold,
            int defaultFileBufferSize) throws IOException  {
        this.path = path;
        this.bufferPool = bufferPool;
        this.flushThreshold = flushThreshold;
        this.defaultFileBufferSize = defaultFileBufferSize;

        // TRUNCATE_EXISTING drops anything already in a file at this path, so reads only ever see
        // records written by this instance.
        channel = FileChannel.open(
                path,
                StandardOpenOption.CREATE,
                StandardOpenOption.READ,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);
    }

    @Override
    public void close() {
        // -1 is negative, so every later checkState fails with CLOSED. It also differs from any
        // state a reader captured, so outstanding readers fail as stale.
        state = -1;
        IOUtils.closeQuietly(fileBufferReader);
        IOUtils.closeQuietly(channel);
    }

    /**
     * This is separate from close, and a failure to delete is logged rather than thrown.
     */
    void deleteFile() {
        try {
            Files.deleteIfExists(path);
        }
        catch (IOException e) {
            LOG.warn("DELAY_QUEUE_FILE_REMOVAL_FAILURE", this, e);
        }
    }

    @Override
    public void add(int topicId) throws DelayQueueException {
        checkState(State.WRITING);
        memoryBuffer.add(now(), topicId);
        maybeFlush(NO_BODY_EVENT_MEMORY_ESTIMATE);
    }

    @Override
    public void remove(int topicId) throws DelayQueueException {
        checkState(State.WRITING);
        memoryBuffer.remove(now(), topicId);
        maybeFlush(NO_BODY_EVENT_MEMORY_ESTIMATE);
    }

    @Override
    public void update(int topicId, IBytes value) throws DelayQueueException {
        checkState(State.WRITING);
        memoryBuffer.update(now(), topicId, value);
        // Add and remove events count a fixed 28 bytes; updates and deltas count 96 plus the body
        // length, so a 100 byte value counts as 196.
        maybeFlush(BODY_EVENT_MEMORY_ESTIMATE + value.length());
    }

    @Override
    public void applyDelta(int topicId, IBytes delta) throws DelayQueueException {
        checkState(State.WRITING);
        memoryBuffer.applyDelta(now(), topicId, delta);
        maybeFlush(BODY_EVENT_MEMORY_ESTIMATE + delta.length());
    }

    private long now() {
        long result = SystemTime.currentTimeMillis();
        // Records the first timestamp of the current writing generation so pollFirst can report it
        // without scanning the buffers.
        if (firstTime == Long.MAX_VALUE) {
            firstTime = result;
        }
        return result;
    }

    /**
     * Returns the time of the earliest event written since the last switch to writing, or
     * Long.MAX_VALUE if there has been none.
     */
    long pollFirst() throws DelayQueueException {
        checkState(State.WRITING);
        return firstTime;
    }

    /**
     * Switch to reading mode.
     *
     * <p/>Assumes no current reader.
     */
    DelayedEventBufferReader switchToReading() throws DelayQueueException {
        checkState(State.WRITING);
        // Moves state from even to odd; the new value also identifies this reading generation to
        // the reader that is returned.
        state++; // Switch to reading mode.
        try {
            // If anything has been written to the channel, flush the rest
            // and read everything back from the file
            if (channel.position() > 0) {
                // Earlier spills are already on disk, so the events still in memory must follow
                // them for the file to stay in time order. This also empties the memory buffer.
                flushToDisk();

                // Store the limit on reads
                readLimit = channel.position();

                // If the file is more than four times the amount to read,
                // truncate it to half its size to release disk space.
                final long fileSize = channel.size();
                // Since readLimit is under a quarter of the file, cutting to half never drops
                // unread data. With 1,000,000 bytes on disk and 200,000 to read the file becomes
                // 500,000; with 300,000 to read nothing is truncated.
                if (readLimit < (fileSize>>2)) {
                    channel.truncate(fileSize>>1);
                }
                // Position the file set for reading
                channel.position(0);

                // Start the scan over the file data
                fileBufferReader.reset(state, readLimit);
                // The reader stops at readLimit, so bytes left past that point by earlier, longer
                // generations are ignored.
                return fileBufferReader;
            }
        }
        catch (IOException e) {
           throw new DelayQueueException(e);
        }

        // Nothing on disk, so read from the memory buffer, wrapping the
        // reader to check the state is still as expected.
        final int expectedState = state;
        // Only reached when nothing was spilled, so the whole generation is still in memory. It is
        // cleared by switchToWriting, not here.
        DelayedEventBufferReader memoryReader = memoryBuffer.createReader();
        return (limit, consumer) -> {
            // The captured odd state goes stale once switchToWriting or close changes state.
            if (state != expectedState) {
                throw new DelayQueueException("Stale reader");
            }
            return memoryReader.readEarlier(limit, consumer);
        };
    }

    /**
     * Switch to writing mode.
     *
     * <p/>Assumes no current reader.
     */
    void switchToWriting() throws DelayQueueException {
        checkState(State.READING);
        // Back to an even value, starting a new generation so readers from the previous one report
        // stale.
        state++; // Switch to writing mode

        // Throws if the file reader still holds an unconsumed event. When the memory path was
        // used, the file reader was not reset and still reports exhausted.
        fileBufferReader.checkExhausted();
        memoryBuffer.clear();
        memoryBufferLengthEstimate = 0;

        // Reset so the next now() records the first timestamp of the new generation.
        firstTime = Long.MAX_VALUE;

        // Writing from position 0 overwrites old data in place. Any leftover tail beyond the new
        // content is never read because reads stop at readLimit.
        try {
            // Position the file for writing
            channel.position(0);

        }
        catch (IOException e) {
            throw new DelayQueueException(e);
        }
    }

    private State currentState() {
        // Checked before the mode bit because -1 has its low bit set and would otherwise read as
        // READING.
        if (state < 0) {
            return State.CLOSED;
        }
        // Even values mean writing and odd values mean reading; state starts at 0 and each switch
        // adds one.
        if ((state&1) == 0) {
            return State.WRITING;
        }
        return State.READING;
    }

    private void checkState(State required) throws DelayQueueException {
        final State current = currentState();
        if (current != required) {
            throw new DelayQueueException("State is " + current);
        }
    }

    private void maybeFlush(int additionalBytesEstimate) throws DelayQueueException {
        // Only a flush resets the estimate, so it totals every event since the last flush.
        memoryBufferLengthEstimate += additionalBytesEstimate;

        // Strictly greater: with the default threshold of 262,144 this is reached at the 9,363rd
        // add or remove event (9,363 × 28 = 262,164).
        if (memoryBufferLengthEstimate > flushThreshold) {
            flushToDisk();
        }
    }

    private void flushToDisk() throws DelayQueueException {
        // try-with-resources writes the partly filled buffer and returns it to the pool even if a
        // write fails.
        try (FlushToDisk flusher = new FlushToDisk()) {
            memoryBuffer.createReader().readRemaining(flusher);
        }

        // Cleared only after every event was written; if writing throws, the events stay in
        // memory.
        memoryBuffer.clear();
        memoryBufferLengthEstimate = 0;
    }

    private enum State {
        READING,
        WRITING,
        CLOSED
    }

    /**
     * Serialises events into a pooled buffer and writes it whenever the next event might not fit.
     * Layout: a PERIOD byte and long timestamp whenever the timestamp changes, then per event a
     * type byte and int topic id, and for updates and deltas an int length and the body.
     */
    private class FlushToDisk implements DelayedEventBufferReader.TimestampedEventConsumer, AutoCloseable {
         private ByteBuffer buffer = bufferPool.provide(defaultFileBufferSize);
         /**
          * Each flush uses a new instance, so -1 makes the first event of a flush get a period
          * header for the clock timestamps used here. The reader takes timestamps only from these
          * headers.
          */
         private long lastTime = -1L;

        @Override
        public void accept(
                RecordType type,
                long timestamp,
                int topicId,
                IBytes body) throws DelayQueueException {
            // The length that needs to be added
            int required = maximumSerialisedLength(type, body);
            // required already allows for a period header, so once this check passes every put
            // below fits.
            if (buffer.remaining() < required) {
                flush();
                // Only when one event is larger than an empty buffer, e.g. an update with a 9,000
                // byte body needs 9,018 bytes against the default 8,192.
                if (buffer.remaining() < required) {
                    // The buffer needs to be discarded, and replace with
                    // one that can hold the large event. It'll get returned
                    // to the pool when no longer needed.
                    bufferPool.release(buffer);
                    buffer = bufferPool.provide(required);
                }
            }

            // Write a period header when the timestamp changes
            if (timestamp != lastTime) {
                buffer.put(RecordType.CONVERTER.toByte(RecordType.PERIOD));
                buffer.putLong(timestamp);
                lastTime = timestamp;
            }

            // Record type and topic id
            buffer.put(RecordType.CONVERTER.toByte(type));
            buffer.putInt(topicId);

            if (hasBody(type)) {
                buffer.putInt(body.length());
                body.copyTo(buffer);
            }
        }

        @Override
        public void close() throws DelayQueueException {
            try {
                flush();
            }
            finally {
                bufferPool.release(buffer);
            }
        }

        private void flush() throws DelayQueueException {
            // flip exposes the bytes written so far; clear readies the buffer for the next events.
            buffer.flip();
            try {
                channel.write(buffer);
            }
            catch (IOException e) {
                throw new DelayQueueException(e);
            }
            buffer.clear();
        }
    }

    private static boolean hasBody(RecordType type) {
        return type == RecordType.UPDATE || type == RecordType.DELTA;
    }

    /**
     * Worst case for one event: 1 + 8 for a possible period header, 1 + 4 for type and topic id,
     * plus 4 + length for a body. An add is 14 bytes; an update with a 10 byte body is 28.
     */
    private static int maximumSerialisedLength(RecordType type, IBytes body) {
        return Byte.BYTES +
               Long.BYTES +
               Byte.BYTES +
               Integer.BYTES + // topic id
               (hasBody(type)
                ? Integer.BYTES + body.length()
                : 0);
    }

    /**
     * An implementation of a {@link DelayedEventBufferReader} that pulls
     * data from the file channel through an on-demand buffer.
     *
     */
    private class FileBufferReader implements DelayedEventBufferReader, Closeable {
        /**
         * Null once closed or after reaching readLimit; reset obtains a new one from the pool.
         */
        private ByteBuffer buffer;
        /**
         * Timestamp of the pending event, or Long.MAX_VALUE once exhausted or closed, which stops
         * readEarlier.
         */
        private long timestamp = Long.MAX_VALUE;
        private RecordType nextRecordType;
        private int nextTopicId;
        private IBytes nextBody;
        /**
         * The odd state of the generation this reader was reset for; any other value makes
         * readEarlier fail as stale.
         */
        private int expectedState;
        /**
         * Bytes between the read position and readLimit not yet pulled into the buffer.
         */
        private long available;

        void reset(int newState, long availableToRead) throws DelayQueueException {
            expectedState = newState;
            available = availableToRead;
            // Obtain a read buffer from the pool; it is released on close
            buffer = bufferPool.provide(defaultFileBufferSize);
            // readLimit is positive whenever reset is called, so this first read returns data.
            read();
            assert buffer != null : "Unexpected EOF";
            // The file starts with a period header, so readRecord replaces this value.
            timestamp = Long.MAX_VALUE;
            readRecord();
        }

        void checkExhausted() throws DelayQueueException {
            if (timestamp != Long.MAX_VALUE) {
                throw ioException("File reader not exhausted");
            }
        }

        @Override
        public void close() {
            if (buffer != null) {
                // Return to the pool
                bufferPool.release(buffer);
                buffer = null;
            }

            timestamp = Long.MAX_VALUE;
            nextRecordType = null;
            nextBody = null;
        }

        @Override
        public long readEarlier(long limit, TimestampedEventConsumer consumer)
                throws DelayQueueException {
            // Fails after a switch or close so a reader kept from an earlier generation cannot
            // read reused file content.
            if (state != expectedState) {
                throw ioException("Stale reader");
            }
            // Delivers each pending event older than limit; the event that ends the loop stays
            // pending for the next call.
            while (timestamp < limit) {
                consumer.accept(nextRecordType, timestamp, nextTopicId, nextBody);
                readRecord();
            }

            return timestamp;
        }

        /**
         * Reads one event ahead into the next* fields. A clean end of data closes the reader
         * through read(), leaving timestamp at Long.MAX_VALUE.
         */
        private void readRecord() throws DelayQueueException {
            // Minimum record length
            if (!require(Byte.BYTES + Integer.BYTES)) {
                return;
            }

            RecordType recordType = readRecordType();

            // Read the period header immediately
            if (recordType == RecordType.PERIOD) {
                // The PERIOD byte is already consumed, so this needs the long timestamp plus the
                // following event's type byte and topic id.
                require(Long.BYTES + Byte.BYTES + Integer.BYTES);
                timestamp = buffer.getLong();
                recordType = readRecordType();
            }

            // Period field must be followed by another event
            if (recordType == RecordType.PERIOD) {
                throw ioException("Corrupt file");
            }

            nextRecordType = recordType;
            nextTopicId = buffer.getInt();
            if (recordType.hasBody()) {
                require(Integer.BYTES);
                int bodySize = buffer.getInt();
                // May swap in a larger pooled buffer when the body exceeds the current capacity.
                require(bodySize);
                // Copied out because later reads overwrite the buffer's contents.
                byte[] bytes = new byte[bodySize];
                buffer.get(bytes);
                nextBody = IBytes.toIBytes(bytes);
            }
            else {
                nextBody = null;
            }
        }

        private RecordType readRecordType() throws DelayQueueException {
            try {
                return RecordType.CONVERTER.fromByte(buffer.get());
            }
            catch (IllegalArgumentException e) {
                throw ioException(e);
            }
        }

        /**
         * Ensures at least required unread bytes, refilling from the file. Returns false only at a
         * clean end of data, with no part of a record left over.
         */
        private boolean require(int required) throws DelayQueueException {
            if (buffer.remaining() < required) {
                // A record larger than the whole buffer needs a bigger one from the pool, with the
                // unread bytes carried over.
                if (buffer.capacity() < required) {
                    // Account for the amount needed
                    final ByteBuffer oldBuffer = buffer;
                    final ByteBuffer newBuffer = bufferPool.provide(required);
                    newBuffer.put(oldBuffer);
                    // Return the old buffer to the pool
                    bufferPool.release(oldBuffer);
                    buffer = newBuffer;
                }
                else {
                    buffer.compact(); // Move unread bytes to the start
                }
                // Carried-over bytes mean a record was started, so ending here means it was cut
                // short.
                boolean hasPartialData = buffer.position() > 0;
                int read = read();
                if (read == -1) {
                    if (hasPartialData) {
                        throw new DelayQueueException("Corrupt file");
                    }
                    return false;
                }

                // Still short after refilling is treated as a truncated record.
                if (buffer.remaining() < required) {
                    throw ioException("Corrupt file");
                }
            }

            return true;
        }

        private int read() throws DelayQueueException {
            int result = readLimited();
            if (result == -1) {
                // EOF so done
                close();
                return -1;
            }

            available -= result;
            // Switches the buffer from filling to draining for the get calls.
            buffer.flip();
            return result;
        }

        private int readLimited() throws DelayQueueException {
            if (available <= 0) {
                return -1;
            }
            // Caps the read at readLimit. With 100 bytes left and 8,192 free the limit becomes
            // position + 100, so stale data past readLimit is never read.
            buffer.limit(buffer.position() +
                    (int)Math.min(buffer.remaining(), available));
            try {
                return channel.read(buffer);
            }
            catch (IOException e) {
                throw ioException(e);
            }
        }

        private DelayQueueException ioException(Throwable e) {
            // Closing first returns the buffer to the pool and leaves the reader reporting
            // exhausted.
            close();
            return new DelayQueueException(e);
        }

        private DelayQueueException ioException(String message) {
            close();
            return new DelayQueueException(message);
        }
    }

    @Override
    public String toString() {
        return "DelayedEventFileBuffer[file=" + path + "]";
    }
}
