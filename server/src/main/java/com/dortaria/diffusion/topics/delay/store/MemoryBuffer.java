/*
 * Holds delayed topic events in four parallel arrays, one slot per event for type, timestamp,
 * topic id and body, with size marking the filled prefix. Each add, remove, update or delta
 * appends a slot, doubling the arrays when full. Readers walk the slots from the first, and clear
 * empties them for reuse at the same capacity.
 */
package com.dortaria.diffusion.topics.delay.store;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.util.Arrays;

import net.jcip.annotations.NotThreadSafe;

/**
 * Delay queue buffer that holds all updates in memory.
 *
 */
@NotThreadSafe
final class MemoryBuffer {
    private static final RecordType[] NO_TYPES = {};
    private static final long[] NO_LONGS = {};
    private static final int[] NO_INTS = {};
    private static final IBytes[] NO_BODIES = {};

    private RecordType[] types = NO_TYPES;
    private long[] timestamps = NO_LONGS;
    private int[] topicIds = NO_INTS;
    private IBytes[] bodies = NO_BODIES;

    private int size = 0;

    /**
     * Create a {@link MemoryBuffer} with a default initial buffer size.
     */
    MemoryBuffer() {
        this(16);
    }

    /**
     * Create a {@link MemoryBuffer} with the given initial buffer size.
     */
    MemoryBuffer(int initialSize) {
        allocateBuffers(DiffusionMath.findNextPowerOfTwo(initialSize));
    }

    /**
     * Arrays.copyOf keeps existing entries and pads new slots with null or zero, so growth loses
     * nothing and all four arrays stay the same length.
     */
    private void allocateBuffers(int capacity) {
        types = Arrays.copyOf(types, capacity);
        timestamps = Arrays.copyOf(timestamps, capacity);
        topicIds = Arrays.copyOf(topicIds, capacity);
        bodies = Arrays.copyOf(bodies, capacity);
    }

    private void put(
            long timestamp,
            RecordType type,
            int topicId,
            IBytes body) {

        // Grow if full
        if (size == types.length) {
            // Only types.length is checked, so all arrays must grow together; for example, a
            // 16-slot buffer holding 16 events grows to 32 on the 17th put.
            allocateBuffers(types.length << 1);
        }

        int index = size++;
        types[index] = type;
        timestamps[index] = timestamp;
        topicIds[index] = topicId;
        bodies[index] = body;
    }

    void add(long timestamp, int topicId) {
        put(timestamp, RecordType.ADD, topicId, null);
    }

    void remove(long timestamp, int topicId) {
        put(timestamp, RecordType.REMOVE, topicId, null);
    }

    void update(long timestamp, int topicId, IBytes value) {
        put(timestamp, RecordType.UPDATE, topicId, value);
    }

    void applyDelta(long timestamp, int topicId, IBytes delta) {
        put(timestamp, RecordType.DELTA, topicId, delta);
    }

    void clear() {
        // Nulling types and bodies drops references to event bodies, but capacity is not shrunk.
        Arrays.fill(types, null);
        Arrays.fill(timestamps, 0L);
        Arrays.fill(topicIds, 0);
        Arrays.fill(bodies, null);
        size = 0;
    }

    /**
     * @return a reader over the buffered events, starting at the first
     */
    DelayedEventBufferReader createReader() {
        return new BufferReaderImpl();
    }

    /**
     * Size is read on every call, so events put after the reader was created are still returned.
     */
    private class BufferReaderImpl implements DelayedEventBufferReader {
        private int index = 0;

        @Override
        public long readEarlier(long limit, TimestampedEventConsumer consumer)
                throws DelayQueueException {
            while (index < size) {
                long timestamp = timestamps[index];
                // The first slot at or after limit is not consumed and its timestamp is returned,
                // so the next call resumes there; slots after it are not examined, even if they
                // are earlier.
                if (timestamp >= limit) {
                    return timestamp;
                }
                consumer.accept(
                    types[index],
                    timestamp,
                    topicIds[index],
                    bodies[index]);
                ++index;
            }
            // Long.MAX_VALUE tells the caller that no buffered events remain.
            return Long.MAX_VALUE;
        }
    }
}
