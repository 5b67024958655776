/*
 * Holds timestamped topic events (add, remove, value update and delta) in files for a fixed delay
 * and passes each one to the drain once that delay has passed. Producers append to the write
 * buffer under the object lock, while a timeout callback reads the read buffer outside that lock.
 * When the read buffer runs out, the two buffers swap roles. The state moves from EMPTY to
 * SCHEDULED on the first enqueued event, which sets a timeout, then to READING while a timeout
 * reads, and afterwards back to SCHEDULED or EMPTY. An I/O failure sets FAILED; in that state
 * enqueue ignores events and timeouts return at once.
 */
package com.dortaria.diffusion.topics.delay.store;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A single delayed queue for a given delay.
 */
@ThreadSafe
final class DelayQueue implements DelayQueueConsumer, Closeable {
    private static final Logger LOG = I18nLogger.getLogger(DelayQueue.class);

    @FunctionalInterface
    private interface FileBufferOperation {
        /**
         * Applies one enqueued operation to the current write buffer, so the four public methods
         * share the locking and failure handling in enqueue.
         */
        void apply(FileBuffer writeBuffer) throws DelayQueueException;
    }

    private enum State {
        EMPTY,
        SCHEDULED,
        READING,
        FAILED
    }

    private final TimeoutSupervisor timeoutSupervisor;
    private final long delayMilliseconds;
    private final DelayQueueDrain drain;
    private final long precisionMilliseconds;

    @GuardedBy("this")
    private FileBuffer writeBuffer;
    @GuardedBy("this")
    private FileBuffer readBuffer;
    @GuardedBy("this")
    private DelayedEventBufferReader reader;
    @GuardedBy("this")
    private State state;
    /**
     * Makes sure the I/O failure is logged only once, even when several threads fail.
     */
    private final AtomicBoolean failureLogged;
    /**
     * Volatile so the store can call isClosed without taking this queue's lock.
     */
    private volatile boolean closed;
    /**
     * Counts the events passed to the drain; only the reading thread uses it, to decide whether to
     * flush, and the READING state keeps two reads from overlapping.
     */
    private long dispatched;

    /**
     * Constructor.
     * @param timeoutSupervisor Used for time events.
     * @param delayMilliseconds The delay for the events.
     * @param drain The drain that ripe events are passed to.
     * @param writeBuffer The initial write buffer.
     * @param readBuffer The initial read buffer (empty).
     * @param precisionMilliseconds Extra time to wait before timing out an event.
     */
    DelayQueue(
        TimeoutSupervisor timeoutSupervisor,
        long delayMilliseconds,
        DelayQueueDrain drain,
        FileBuffer writeBuffer,
        FileBuffer readBuffer,
        long precisionMilliseconds
    ) throws DelayQueueException {
        state = State.EMPTY;
        failureLogged = new AtomicBoolean(false);
        closed = false;
        dispatched = 0L;
        this.delayMilliseconds = delayMilliseconds;
        this.timeoutSupervisor = timeoutSupervisor;
        this.drain = drain;
        this.writeBuffer = writeBuffer;
        this.readBuffer = readBuffer;
        this.precisionMilliseconds = precisionMilliseconds;
        // The reader over the initial read buffer is created here, so reader is never null when
        // the first timeout fires.
        reader = readBuffer.switchToReading();
    }

    @Override
    public synchronized void close() {
        // Set first so the store treats the queue as closed and creates a replacement; the files
        // are then closed quietly and deleted.
        closed = true;
        IOUtils.closeQuietly(writeBuffer);
        IOUtils.closeQuietly(readBuffer);
        writeBuffer.deleteFile();
        readBuffer.deleteFile();
    }

    @Override
    public void add(int topicId) throws DelayQueueException {
        logTopic("enqueue add", topicId);
        enqueue(writeBuffer -> writeBuffer.add(topicId));
    }

    @Override
    public void remove(int topicId) throws DelayQueueException {
        logTopic("enqueue remove", topicId);
        enqueue(writeBuffer -> writeBuffer.remove(topicId));
    }

    @Override
    public void update(int topicId, IBytes value) throws DelayQueueException {
        logTopic("enqueue value update", topicId);
        enqueue(writeBuffer -> writeBuffer.update(topicId, value));
    }

    @Override
    public void applyDelta(int topicId, IBytes delta) throws DelayQueueException {
        logTopic("enqueue delta update", topicId);
        enqueue(writeBuffer -> writeBuffer.applyDelta(topicId, delta));
    }

    /**
     * Appends under the lock; in the FAILED state the operation is skipped without an error.
     */
    private void enqueue(FileBufferOperation operation) throws DelayQueueException {
        final State oldState;

        synchronized (this) {
            oldState = state;
            if (oldState != State.FAILED) {
                try {
                    operation.apply(writeBuffer);
                } catch (DelayQueueException e) {
                    // The failure is logged once, the queue is marked FAILED and the same
                    // exception is thrown to the caller.
                    throw onFatalIOException(e, writeBuffer);
                }

                if (oldState == State.EMPTY) {
                    // We had no events buffered previously
                    state = State.SCHEDULED;
                }
            }
        }

        // Scheduling happens outside the lock and only on the change from EMPTY to SCHEDULED;
        // later events rely on the timeout already pending or on the one the reader sets next.
        if (oldState == State.EMPTY) {
            // Schedule a timeout for the first event
            schedule(delayMilliseconds);
        }
    }

    private DelayQueueException onFatalIOException(
        DelayQueueException e,
        FileBuffer writeBuffer
    ) {
        if (failureLogged.compareAndSet(false, true)) {
            LOG.error("DELAY_QUEUE_IO_FAILURE", writeBuffer, e);
        }

        synchronized (this) {
            state = State.FAILED;
        }

        // Returned rather than thrown, so enqueue can throw it while readRipeEventsIfNecessary
        // only records the failure.
        return e;
    }

    private void schedule(long delay) {
        // Each wait is the requested delay plus the configured precision.
        timeoutSupervisor.scheduleTimeout(
            this::readRipeEventsIfNecessary,
            delay + precisionMilliseconds,
            TimeUnit.MILLISECONDS);
    }

    // Called asynchronously by the timeout supervisor
    void readRipeEventsIfNecessary(long now) {
        // Claiming READING under the lock stops a second timeout from reading at the same time; a
        // timeout that arrives while FAILED does nothing.
        synchronized (this) {
            if (state == State.READING || // already reading
                state == State.FAILED) { // bad news
                return;
            }

            state = State.READING;
        }

        try {
            readRipeEvents(now);
        } catch (DelayQueueException e) {
            final FileBuffer rb;

            synchronized (this) {
                // Report the current read buffer
                rb = readBuffer;
            }

            onFatalIOException(e, rb);
        }
    }

    private void readRipeEvents(long now) throws DelayQueueException {
        // limit is the time an event must be stamped by to have waited the full delay; for a 1000
        // ms delay at now 10000, limit is 9000.
        final long limit = now - delayMilliseconds;
        final DelayedEventBufferReader rd;

        synchronized (this) {
            rd = reader;
        }

        final long oldCount = dispatched;
        // Read any earlier events in the read buffer
        long next = rd.readEarlier(limit, this::dispatch);

        if (next == Long.MAX_VALUE) {
            // Read buffer is exhausted
            final DelayedEventBufferReader r;

            synchronized (this) {
                // Swap buffers
                FileBuffer t = writeBuffer;
                writeBuffer = readBuffer;
                readBuffer = t;
                r = readBuffer.switchToReading();
                reader = r;
                writeBuffer.switchToWriting();
            }

            // And try again
            next = r.readEarlier(limit, this::dispatch);

            if (next == Long.MAX_VALUE) {
                // Definitely exhausted
                synchronized (this) {
                    // Math.max keeps next at or above limit, so an event already past its delay
                    // gives a wait of zero rather than a negative one.
                    next = Math.max(limit, writeBuffer.pollFirst());
                }
            }
        }

        // The drain is flushed once per read, and only if this read dispatched at least one event.
        if (dispatched != oldCount) {
            // Flush any dispatched events
            drain.flush();
        }

        synchronized (this) {
            if (next == Long.MAX_VALUE) {
                // Pick up any event enqueued since the last poll
                next = Math.max(limit, writeBuffer.pollFirst());
            }
            if (next == Long.MAX_VALUE) {
                // No events remaining at all
                state = State.EMPTY;
                return;
            }
            state = State.SCHEDULED;
        }

        // next minus limit is the wait until the next event is due: with limit 9000 and the next
        // event at 9400, the next read comes 400 ms plus precision later, when limit has reached
        // 9400.
        schedule(next - limit);
    }

    /**
     * Called by the reader for each ripe record and counted afterwards; an unknown record type
     * throws IllegalArgumentException.
     */
    private void dispatch(RecordType type, long timestamp, int topicId, IBytes body) throws DelayQueueException {
        switch (type) {
            case ADD:
                logTopic("dequeue add", topicId);
                drain.add(topicId);
                break;
            case REMOVE:
                logTopic("dequeue remove", topicId);
                drain.remove(topicId);
                break;
            case UPDATE:
                logTopic("dequeue value update", topicId);
                drain.update(topicId, body);
                break;
            case DELTA:
                logTopic("dequeue delta update", topicId);
                drain.applyDelta(topicId, body);
                break;
            default:
                throw new IllegalArgumentException();
        }

        ++dispatched;
    }

    boolean isClosed() {
        return closed;
    }

    private void logTopic(String op, int topicId) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("{}: {} {}", this, op, topicId);
        }
    }

    @Override
    public synchronized String toString() {
        return "Delay Queue[read=" + readBuffer + ", write=" + writeBuffer + ", state=" + state + "]";
    }
}
