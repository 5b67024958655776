package com.dortaria.diffusion.topics.delay.store;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;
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
 * A {@link DelayQueueConsumer} that stores its events in memory and in a
 * local disk file.
 * <p>
 * A buffer alternates between the writing and reading states until it is
 * closed. Incoming (consumer) operations append records to local storage.
 * <p>
 * Truncation of the file happens when it is transitioned to the reading
 * state: the file length is cut in half if the read limit is less than a
 * quarter of the file size on disk.
 */
@NotThreadSafe
final class FileBuffer implements DelayQueueConsumer, Closeable {
    private static final Logger LOG = I18nLogger.getLogger(FileBuffer.class);

    /**
     * Default is 256 KiB of estimated memory before the memory buffer is written to the file.
     */
    private static final int MEMORY_BUFFER_FLUSH_THRESHOLD = ConfigurationUtils.getIntegerSystemProperty(
        "diffusion.delayqueue.memorybuffer.size", 256 * 1024);

    private static final int DEFAULT_FILE_BUFFER_SIZE =
            ConfigurationUtils.getIntegerSystemProperty("diffusion.delayqueue.filebuffer.writebuffer", 8192);
    /**
     * These are rough memory costs per buffered event, not serialised sizes. For example, 9363
     * body-less events (9363 × 28 = 262164) exceed the default threshold and trigger a flush.
     */
    private static final int NO_BODY_EVENT_MEMORY_ESTIMATE = 28;
    private static final int BODY_EVENT_MEMORY_ESTIMATE = 96;

    private final MemoryBuffer memoryBuffer = new MemoryBuffer();
    private final ByteBufferPool bufferPool;
    private final int flushThreshold;
    private final int defaultFileBufferSize;
    private final FileChannel channel;

    private long readLimit;
    private long memoryBufferLengthEstimate;
    /**
     * Even values mean writing and odd values mean reading, starting at 0. Negative means closed.
     * Each switch increments it, so readers holding an older value detect that they are stale.
     */
    private int state;

    private final FileBufferReader fileBufferReader = new FileBufferReader();
    private final Path path;
    /**
     * Long.MAX_VALUE means nothing has been written since the last switch to writing.
     */
    private long firstTime = Long.MAX_VALUE;

    /**
     * Constructor.
     *
     * @param path                  Buffer file.
     * @param bufferPool            Buffer pool.
     * @throws IOException          If the file can't be opened
     */
    FileBuffer(
            Path path,
            ByteBufferPool bufferPool) throws IOException {
        this(path,
            bufferPool,
            MEMORY_BUFFER_FLUSH_THRESHOLD,
            DEFAULT_FILE_BUFFER_SIZE);
    }

    /**
     * Constructor.
     *  @param path                  Buffer file.
     * @param bufferPool            Buffer pool.
     * @param flushThreshold        Cached data larger than this will be flushed to disk.
     * @param defaultFileBufferSize Default size of the buffers used to write and read the file.
     * @throws IOException          If the file can't be opened
     */
    FileBuffer(
        Path path,
        ByteBufferPool bufferPool,
        int flushThreshold,
        int defaultFileBufferSize) throws IOException {
        this.path = path;
        this.bufferPool = bufferPool;
        this.flushThreshold = flushThreshold;
        this.defaultFileBufferSize = defaultFileBufferSize;

        // TRUNCATE_EXISTING discards any content already in the file.
        channel =
                FileChannel.open(
                    path,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.READ,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
    }

    @Override
    public void close() {
        // A negative state makes every later checkState and every outstanding reader fail.
        state = -1;
        IOUtils.closeQuietly(fileBufferReader);
        IOUtils.closeQuietly(channel);
    }

    /**
     * Deletes the file.
     */
    void deleteFile() {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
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
        if (firstTime == Long.MAX_VALUE) {
            firstTime = result;
        }
        return result;
    }

    /**
     * @return the time of the first event written, or {@link Long#MAX_VALUE} if none has been written
     *
     * @throws DelayQueueException if in the wrong state
     */
    long pollFirst() throws DelayQueueException {
        checkState(State.WRITING);
        return firstTime;
    }

    /**
     * Starts reading.
     *
     * @return an object that allows reading
     * @throws DelayQueueException if in the wrong state or an IO error occurs
     */
    DelayedEventBufferReader switchToReading() throws DelayQueueException {
        checkState(State.WRITING);
        ++state;
        try {
            // A nonzero position means part of this phase already went to disk. The rest is
            // flushed too, so every event is read from the file in write order. Otherwise
            // everything is still in memory and is read from there.
            if (channel.position() > 0) {
                flushToDisk();
                readLimit = channel.position();
                // Truncate the file if the size is quite large
                long fileSize = channel.size();
                // Writes restart at position 0, so bytes from a longer earlier phase can remain
                // past readLimit. Example: with readLimit 100 KB and a 1 MB file, 100 KB < 256 KB,
                // so the file is cut to 512 KB. That is still above readLimit.
                if (readLimit < (fileSize >> 2)) {
                    channel.truncate(fileSize >> 1);
                }

                channel.position(0);
                fileBufferReader.reset(state, readLimit);
                return fileBufferReader;
            }
        } catch (IOException e) {
            throw new DelayQueueException(e);
        }

        // The lambda captures the state, so it fails once switchToWriting has cleared the memory
        // buffer.
        final int expectedState = state;
        final DelayedEventBufferReader memoryReader = memoryBuffer.createReader();
        return (limit, consumer) -> {
            if (state != expectedState) {
                throw new DelayQueueException("Stale reader");
            }

            return memoryReader.readEarlier(limit, consumer);
        };
    }

    /**
     * Start writing again, after reading has been completed.
     *
     * @throws DelayQueueException if in the wrong state or an IO error occurs
     */
    void switchToWriting() throws DelayQueueException {
        checkState(State.READING);
        ++state;
        // Every file record must have been consumed before writing resumes.
        fileBufferReader.checkExhausted();
        memoryBuffer.clear();
        memoryBufferLengthEstimate = 0L;
        firstTime = Long.MAX_VALUE;
        try {
            // New writes overwrite from the start. readLimit, not the file size, bounds the next
            // read.
            channel.position(0L);
        } catch (IOException e) {
            throw new DelayQueueException(e);
        }
    }

    private State currentState() {
        if (state < 0) {
            return State.CLOSED;
        }
        if ((state & 1) == 0) {
            return State.WRITING;
        }
        return State.READING;
    }

    private void checkState(State required) throws DelayQueueException {
        State current = currentState();
        if (current != required) {
            throw new DelayQueueException("State is " + current);
        }
    }

    /**
     * Flush as appropriate.
     *
     * @param additionalBytesEstimate Estimated memory used by the event just added.
     * @throws DelayQueueException  If an error occurs trying to write to disk
     */
    private void maybeFlush(int additionalBytesEstimate) throws DelayQueueException {
        memoryBufferLengthEstimate += additionalBytesEstimate;

        if (memoryBufferLengthEstimate > flushThreshold) {
            flushToDisk();
        }
    }

    /**
     * Flush the memory buffer to disk.
     *
     * @throws DelayQueueException  if an error occurs
     */
    private void flushToDisk() throws DelayQueueException {
        try (FlushToDisk flusher = new FlushToDisk()) {
            memoryBuffer.createReader().readRemaining(flusher);
        }
        memoryBuffer.clear();
        memoryBufferLengthEstimate = 0L;
    }

    private final class FlushToDisk implements DelayedEventBufferReader.TimestampedEventConsumer, AutoCloseable {
        /**
         * Released to the pool in close.
         */
        private ByteBuffer buffer = bufferPool.provideDirect(defaultFileBufferSize);
        private long lastTime = -1L;

        @Override
        public void accept(RecordType type, long timestamp, int topicId, IBytes body) throws DelayQueueException {
            // The worst case always counts a period header, even when the timestamp will not
            // change.
            final int required = maximumSerialisedLength(type, body);
            if (buffer.remaining() < required) {
                flush();

                // A record larger than the default buffer gets a buffer of exactly the required
                // size.
                if (buffer.remaining() < required) {
                    bufferPool.release(buffer);
                    buffer = bufferPool.provideDirect(required);
                }
            }

            // A period record is written only when the timestamp changes, so events in the same
            // millisecond share one header. lastTime starts at -1, so each flush begins with a
            // period record, and the reader depends on that.
            if (timestamp != lastTime) {
                buffer.put(RecordType.CONVERTER.toByte(RecordType.PERIOD));
                buffer.putLong(timestamp);
                lastTime = timestamp;
            }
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
            } finally {
                bufferPool.release(buffer);
            }
        }

        private void flush() throws DelayQueueException {
            buffer.flip();
            try {
                channel.write(buffer);
            } catch (IOException e) {
                throw new DelayQueueException(e);
            }
            buffer.clear();
        }
    }

    private static boolean hasBody(RecordType type) {
        return type == RecordType.UPDATE || type == RecordType.DELTA;
    }

    private static int maximumSerialisedLength(RecordType type, IBytes body) {
        // 1 period type + 8 timestamp + 1 record type + 4 topic id, plus 4 length + body for
        // updates and deltas. For example, a 100-byte update needs 118 bytes.
        return 1 + 8 + 1 + 4 + (hasBody(type) ? (4 + body.length()) : 0);
    }

    private final class FileBufferReader implements DelayedEventBufferReader, Closeable {
        private ByteBuffer buffer;
        private long timestamp = Long.MAX_VALUE;
        private RecordType nextRecordType;
        private int nextTopicId;
        private IBytes nextBody;
        private int expectedState;
        private long available;

        /**
         * This loads the first chunk and decodes the first record, so timestamp holds the time of
         * the next event, or Long.MAX_VALUE for an empty read.
         */
        void reset(int newState, long availableToRead) throws DelayQueueException {
            expectedState = newState;
            available = availableToRead;
            buffer = bufferPool.provideDirect(defaultFileBufferSize);
            read();
            // read() releases and nulls the buffer at end of file.
            assert buffer != null : "Unexpected EOF";
            // If no record follows, timestamp stays Long.MAX_VALUE, which marks the reader as
            // exhausted.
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
                bufferPool.release(buffer);
                buffer = null;
            }
            timestamp = Long.MAX_VALUE;
            nextRecordType = null;
            nextBody = null;
        }

        @Override
        public long readEarlier(long limit, TimestampedEventConsumer consumer) throws DelayQueueException {
            if (state != expectedState) {
                throw ioException("Stale reader");
            }
            while (timestamp < limit) {
                consumer.accept(nextRecordType, timestamp, nextTopicId, nextBody);
                readRecord();
            }
            return timestamp;
        }

        private void readRecord() throws DelayQueueException {
            // 5 bytes is the smallest record: a type byte and an int topic id.
            if (!require(5)) {
                // end of file
                return;
            }

            RecordType recordType = readRecordType();
            if (recordType == RecordType.PERIOD) {
                // 13 bytes is 8 for the timestamp, 1 for the next type and 4 for its topic id.
                require(13);

                timestamp = buffer.getLong();

                recordType = readRecordType();
            }
            // Two period records in a row never occur in a valid file.
            if (recordType == RecordType.PERIOD) {
                throw ioException("Corrupt file");
            }
            nextRecordType = recordType;
            nextTopicId = buffer.getInt();
            if (recordType.hasBody()) {
                require(4);
                int bodySize = buffer.getInt();
                require(bodySize);
                // The body is copied out because the read buffer is reused.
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

        /*
         * @return {@code true} if the requested number of bytes is available. {@code false} if no more can be read
         */
        private boolean require(int required) throws DelayQueueException {
            if (buffer.remaining() < required) {
                // A record bigger than the buffer needs a larger one. Otherwise compacting moves
                // the unread bytes to the front.
                if (buffer.capacity() < required) {
                    ByteBuffer larger = bufferPool.provideDirect(required);
                    larger.put(buffer);
                    bufferPool.release(buffer);
                    buffer = larger;
                }
                else {
                    buffer.compact();
                }

                // Unread bytes at end of file mean a record was cut short.
                boolean hasPartialData = buffer.position() > 0;

                int read = read();
                if (read == -1) {
                    if (hasPartialData) {
                        throw new DelayQueueException("Corrupt file");
                    }
                    // End of file
                    return false;
                }

                if (buffer.remaining() < required) {
                    throw ioException("Corrupt file");
                }
            }
            return true;
        }

        private int read() throws DelayQueueException {
            int result = readLimited();
            if (result == -1) {
                // end of file
                close();
                return -1;
            }
            // available counts down from readLimit, so stale bytes beyond this phase's data are
            // never read.
            available -= result;
            buffer.flip();
            return result;
        }

        private int readLimited() throws DelayQueueException {
            if (available <= 0) {
                return -1;
            }

            // The limit stops the read at the available bytes. The cast cannot overflow because
            // the minimum is at most remaining(), which is an int.
            buffer.limit(buffer.position() + (int) Math.min(buffer.remaining(), available));
            try {
                return channel.read(buffer);
            }
            catch (IOException e) {
                throw ioException(e);
            }
        }

        /**
         * Any failure closes the reader and returns its buffer to the pool.
         */
        private DelayQueueException ioException(Throwable e) {
            close();
            return new DelayQueueException(e);
        }

        private DelayQueueException ioException(String message) {
            close();
            return new DelayQueueException(message);
        }
    }

    /**
     * @return a String describing this item, used in log messages
     */
    @Override
    public String toString() {
        return "DelayedEventFileBuffer[file=" + path + "]";
    }

    /*
     * Enumeration used to manage reliable state transition.
     */
    private enum State {
        /** Events are being read. */
        READING,
        /** Incoming events are being written. */
        WRITING,
        /** Closed. */
        CLOSED
    }
}
