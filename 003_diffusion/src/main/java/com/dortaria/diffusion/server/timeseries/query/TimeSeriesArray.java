package com.dortaria.diffusion.server.timeseries.query;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.util.Arrays;
import java.util.Optional;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * An implementation of {@link TimeSeriesStorage} that stores events in arrays.
 */
@ThreadSafe final class TimeSeriesArray implements TimeSeriesStorage {

    /**
     * The arrays start empty with mask 0, so a new store allocates nothing until its first append.
     */
    private static final byte[][] EMPTY_VALUES = {};

    private static final long[] EMPTY_LONGS = {};

    private static final String[] EMPTY_STRINGS = {};

    /**
     * Configures whether to accept events with timestamps earlier than the
     * latest event.
     */
    private static final boolean ACCEPT_INVALID_TIMESTAMPS =
        Boolean.getBoolean("diffusion.storage.timeseries.accept_invalid_timestamps");

    /**
     * Events beyond this count are evicted, oldest first. Capacity is the next power of two at or
     * above the number held, so it can exceed maxSize.
     */
    private final long maxSize;

    private final long maxDuration;

    /** Event timestamps. */
    @GuardedBy("this")
    private long[] timestamps = EMPTY_LONGS;

    /** Event authors. */
    @GuardedBy("this")
    private String[] authors = EMPTY_STRINGS;

    /** Encoded event values. */
    @GuardedBy("this")
    private byte[][] values = EMPTY_VALUES;

    /** Sequences of the original events from which each event came. */
    @GuardedBy("this")
    private long[] originalSequences = EMPTY_LONGS;

    /** The number of events currently stored in the buffer. */
    @GuardedBy("this")
    private int size = 0;

    /** The number of bytes used for storage. */
    @GuardedBy("this")
    private long storedBytes = 0;

    /** The last sequence number assigned to an event. */
    @GuardedBy("this")
    private long lastSequence = -1;

    /** Used to compute positions in the buffer. */
    @GuardedBy("this")
    private int mask = 0;

    /** Cached view. */
    @GuardedBy("this")
    private TimeSeriesArrayView cachedView = null;

    /**
     * Constructor.
     *
     * @param maxSize user-defined maximum number of events to retain
     * @param maxDuration user-defined maximum earliest event timestamp
     *     relative to the latest retained event
     */
    TimeSeriesArray(long maxSize, long maxDuration) {
        this.maxSize = maxSize;
        this.maxDuration = maxDuration;
    }

    @Override
    public synchronized AppendResult append(TimeSeries.Event<IBytes> event) {
        final long newSequence = event.sequence();

        // lastSequence is -1 only before the first append. The first event is therefore accepted
        // with whatever sequence and timestamp it carries.
        if (lastSequence < 0) {
            append(event, newSequence);
            return AppendResult.SUCCESS;
        }

        final long expectedSequence = lastSequence + 1;
        // The duplicate check runs before the timestamp check, so a resent older event is reported
        // as DUPLICATE even when its timestamp is also stale.
        if (newSequence < expectedSequence) {
            return AppendResult.DUPLICATE;
        }

        if (isInvalidTimestamp(event.timestamp())) {
            return AppendResult.INVALID_TIMESTAMP;
        }

        // A gap discards all retained events by resetting only the counters. The new event then
        // starts a fresh window at its own sequence.
        if (newSequence > expectedSequence) {
            /* Gap found. */
            detachCachedView();
            size = 0;
            storedBytes = 0;

            append(event, newSequence);
            return AppendResult.SEQUENCE_GAP;
        }

        append(event, expectedSequence);
        return AppendResult.SUCCESS;
    }

    /**
     * Returns {@code timestamp} offset by {@code -duration}, capped at
     * {@link Long#MIN_VALUE} if an overflow should occur.
     */
    private static long offsetTimestamp(long timestamp, long duration) {
        // Subtracting a non-negative duration can only give a larger result by wrapping. For
        // example, Long.MIN_VALUE + 5 minus 10 wraps to a large positive value, which is clamped
        // here.
        final long r = timestamp - duration;
        return r > timestamp ? Long.MIN_VALUE : r;
    }

    /**
     * Add an event to the buffer. Enforce local constraints.
     */
    private void append(TimeSeries.Event<IBytes> event, long sequence) {
        final long minTimestamp = offsetTimestamp(event.timestamp(), maxDuration);

        // This evicts events from the oldest forward while they are older than minTimestamp, e.g.
        // new timestamp 100 and maxDuration 30 evicts events stamped below 70. Stopping at the
        // first kept event relies on timestamps being non-decreasing, which isInvalidTimestamp
        // enforces unless the system property turns the check off.
        for (long s = sequence - size; s < sequence; s++) {
            final int i = mask(s);
            if (timestamps[i] >= minTimestamp) {
                break;
            }
            deleteEvent(i);
            size--;
        }

        final int previousSize = size;
        // At maxSize the oldest slot, sequence - size, is freed instead of growing. When capacity
        // is above maxSize, that slot differs from the one written below.
        if (previousSize < maxSize) {
            ensureCapacity(previousSize + 1);
            size = previousSize + 1;
        }
        else {
            final int i = mask(sequence - previousSize);
            deleteEvent(i);
        }

        // Every retained event sits at its sequence modulo capacity.
        final int i = mask(sequence);
        timestamps[i] = event.timestamp();
        authors[i] = event.author();
        final byte[] bs = event.value().toByteArrayInternal();
        storedBytes += bs.length;
        values[i] = bs;
        originalSequences[i] = event.originalEvent().sequence();
        lastSequence = sequence;

        // The cached view captured the old size, so it is dropped even when none of the slots it
        // reads changed.
        cachedView = null;
    }

    /**
     * Delete the event at the given index, detaching the cached view first.
     *
     * @param index the array index
     */
    private void deleteEvent(int index) {
        // A cached view shares these arrays, so it must be detached before any retained slot is
        // cleared.
        detachCachedView();
        storedBytes -= values[index].length;
        values[index] = null;
        authors[index] = null;
    }

    /**
     * Detach the cached view, if required. This copies the arrays in order to
     * allow updates without affecting the cached view.
     */
    private void detachCachedView() {
        if (cachedView != null) {
            // The copies keep the current capacity, so existing indices and the mask stay valid
            // for both the view and this store.
            timestamps = Arrays.copyOf(timestamps, values.length);
            originalSequences = Arrays.copyOf(originalSequences, values.length);
            authors = Arrays.copyOf(authors, values.length);
            values = Arrays.copyOf(values, values.length);
            cachedView = null;
        }
    }

    /** Converts a sequence number to an index into the arrays. */
    private int mask(long x) {
        // Capacity is a power of two, so this is the sequence modulo capacity; for example, mask 7
        // maps sequence 13 to slot 5.
        return (int) (x & mask);
    }

    @Override
    public synchronized long nextSequenceNumber() {
        return lastSequence + 1;
    }

    /**
     * Ensure that the arrays can accomodate at least {@code minCapacity}
     * entries, growing them if necessary.
     */
    private void ensureCapacity(int minCapacity) {
        final int oldCapacity = values.length;
        if (minCapacity <= oldCapacity) {
            return;
        }

        final int newCapacity = DiffusionMath.findNextPowerOfTwo(minCapacity);
        // This runs before lastSequence advances and only when every slot is full. Pivot is
        // therefore both the next write slot and the slot holding the oldest event.
        final int pivot = mask(lastSequence + 1);

        // The mask must change before the comparison because mask() reads this field. Example:
        // growing from capacity 4 with lastSequence 5 gives pivot 2 under the old mask and 6 under
        // the new one. Old slots [0,2) then move to [4,6), and [2,4) stay in place.
        mask = newCapacity - 1; // compute the new mask for mask(long x)
        if (pivot == mask(lastSequence + 1)) {
            growArrays(oldCapacity, newCapacity, pivot, 0, pivot + oldCapacity);
        }
        else {
            growArrays(oldCapacity, newCapacity, pivot, oldCapacity, pivot);
        }
    }

    /**
     * Called when the arrays are full and need to be expanded.
     * <p>
     * The destination array is treated as two segments, copying both segments
     * from the source array to produce a non-wrapping buffer.
     */
    private void growArrays(int oldCapacity, int newCapacity, int pivot, int leftStart, int rightStart) {
        // The old references are kept before allocateNewArrays replaces the fields.
        final long[] oldTimestamps = timestamps;
        final long[] oldOriginalSequences = originalSequences;
        final String[] oldAuthors = authors;
        final byte[][] oldValues = values;

        allocateNewArrays(newCapacity);

        arraysCopy(oldTimestamps, oldOriginalSequences, oldAuthors, oldValues, 0, leftStart, pivot);
        arraysCopy(oldTimestamps, oldOriginalSequences, oldAuthors, oldValues, pivot, rightStart, oldCapacity - pivot);
    }

    /**
     * Allocate a new set of arrays of the given size.
     */
    private void allocateNewArrays(int newCapacity) {
        timestamps = new long[newCapacity];
        originalSequences = new long[newCapacity];
        authors = new String[newCapacity];
        values = new byte[newCapacity][];
    }

    /**
     * @param oldTimestamps the source timestamps
     * @param oldOriginalSequences the source original sequences
     * @param oldAuthors the source authors
     * @param oldValues the source values
     * @param srcPos the start position in the source
     * @param destPos the start position in the target
     * @param length the number of entries to copy (max)
     */
    private void arraysCopy(long[] oldTimestamps,
                            long[] oldOriginalSequences,
                            String[] oldAuthors,
                            byte[][] oldValues,
                            int srcPos,
                            int destPos,
                            int length) {
        System.arraycopy(oldTimestamps, srcPos, timestamps, destPos, length);
        System.arraycopy(oldOriginalSequences, srcPos, originalSequences, destPos, length);
        System.arraycopy(oldAuthors, srcPos, authors, destPos, length);
        System.arraycopy(oldValues, srcPos, values, destPos, length);
    }

    /**
     * @param original the source data source
     * @param srcPos the start position in the source
     * @param destPos the start position in the target
     * @param length the number of entries to copy (max)
     */
    private void arraysCopy(TimeSeriesArray original, int srcPos, int destPos, int length) {
        // Java locks are re-entrant, so this also works when the caller already holds the lock on
        // original, as copyWith does.
        synchronized (original) {
            arraysCopy(original.timestamps,
                original.originalSequences,
                original.authors,
                original.values,
                srcPos,
                destPos,
                length);
        }
    }

    @Override
    public synchronized TimeSeriesArrayView view(DataType<?> valueDataType) {
        final TimeSeriesArrayView result = cachedView;
        if (result != null) {
            return result;
        }

        final TimeSeriesArrayView newView = new TimeSeriesArrayView(valueDataType,
            lastSequence,
            size,
            timestamps,
            authors,
            values,
            originalSequences);
        cachedView = newView;
        return newView;
    }

    @Override
    public synchronized TimeSeries.EventMetadata getOriginalEventMetadata(long sequence) {
        // Only sequences inside the retained window (lastSequence - size, lastSequence] are looked
        // up. Any other sequence returns null.
        if (sequence > lastSequence - size && sequence <= lastSequence) {
            final int index = mask(sequence);
            // Sanity check to ensure that sequence numbers match
            if (originalSequences[index] != sequence) {
                return null;
            }
            return new EventMetadataImpl(sequence, timestamps[index], authors[index]);
        }

        return null;
    }

    @Override
    public synchronized int storedEvents() {
        return size;
    }

    @Override
    public synchronized long storedBytes() {
        return storedBytes;
    }

    @Override
    public synchronized int latestEventBytes() {
        // With nothing retained, the slot at lastSequence may be stale or may not exist, so 0 is
        // returned.
        return (size == 0) ? 0 : values[mask(lastSequence)].length;
    }

    @Override
    public synchronized boolean isInvalidTimestamp(long timestamp) {
        // The length check covers the store before its first append, when lastSequence is -1 and
        // no slot exists.
        return !ACCEPT_INVALID_TIMESTAMPS && timestamps.length > 0 && timestamp < timestamps[mask(lastSequence)];
    }

    @Override
    public synchronized boolean isDuplicateSequence(long sequence) {
        return lastSequence != -1 && sequence <= lastSequence;
    }

    @Override
    public synchronized Optional<TimeSeries.Event<IBytes>> trimToFirstNonOrphanedEvent() {
        // This walks from the oldest retained event and drops each one whose original sequence
        // differs from its own. The first event that is its own original is returned, with the
        // same metadata used as both event and original. The result is empty when no events
        // remain.
        for (long seq = lastSequence - size + 1; seq <= lastSequence; seq++) {
            final int index = mask(seq);
            final long originalSequence = originalSequences[index];

            if (seq == originalSequence) {
                final TimeSeries.EventMetadata metadata =
                    new EventMetadataImpl(seq, timestamps[index], authors[index]);
                return Optional.of(EventImpl.createEvent(metadata, metadata, IBytes.toIBytes(values[index])));
            }
            deleteEvent(index);
            size--;
        }

        return Optional.empty();
    }

    @Override
    public synchronized TimeSeriesStorage copyWith(long newMaxSize, long newMaxDuration) {
        // lastSequence is kept so that sequence numbering continues in the empty storage.
        if (newMaxSize == 0) {
            return new EmptyTimeSeriesStorage(lastSequence);
        }

        final TimeSeriesArray result = new TimeSeriesArray(newMaxSize, newMaxDuration);
        // result is not yet visible to other threads, so locking it while holding this lock cannot
        // block.
        synchronized (result) {
            result.lastSequence = lastSequence;

            if (size > 0) {
                assert lastSequence >= 0;

                final long minTimestamp = offsetTimestamp(timestamps[mask(lastSequence)], newMaxDuration);

                /* Determine size of new buffer. */
                final long limit = Math.min(size, newMaxSize);
                int newSize = 0;
                // This counts back from the latest event. The latest always passes when
                // newMaxDuration is non-negative, so newSize is at least 1.
                while (newSize < limit) {
                    final long s = lastSequence - newSize;
                    final int i = mask(s);

                    if (timestamps[i] < minTimestamp) {
                        break;
                    }

                    newSize++;
                }

                result.size = newSize;
                // compute capacity
                final int newCapacity = DiffusionMath.findNextPowerOfTwo(newSize);
                // evaluate positions
                final int oldCapacity = values.length;
                // This holds because newSize is at most size, which is at most the old capacity.
                assert newCapacity <= oldCapacity;
                final int oldPivot = mask(nextSequenceNumber());
                result.mask = newCapacity - 1; // compute the new mask for mask(long x)
                final int newPivot = result.mask(result.lastSequence + 1);
                // allocate new arrays
                result.allocateNewArrays(newCapacity);
                // copy all data
                assert (oldPivot == newPivot) || (oldPivot >= newCapacity) : oldPivot + ", " + newPivot;

                // Example: old capacity 8, lastSequence 10, size 6 and newMaxSize 3 give oldPivot
                // 3, new capacity 4 and newPivot 3. Sequences 8 to 10 therefore copy from slots 0
                // to 2 into slots 0 to 2, with no wrapping.
                if (newSize <= newPivot) {
                    // copy to new NO wrapping buffer
                    result.arraysCopy(this, oldPivot - newSize, newPivot - newSize, newSize);
                }
                else {
                    // copy to new wrapping buffer
                    // left part
                    result.arraysCopy(this, oldPivot - newPivot, 0, newPivot);
                    // right part
                    final int remaining = newSize - newPivot;
                    // When the pivots match, the older part wraps to the end of the old array.
                    // Otherwise the old run is contiguous and ends at oldPivot.
                    int from = (oldPivot == newPivot) ? oldCapacity - remaining : oldPivot - newSize;
                    result.arraysCopy(this, from, newCapacity - remaining, remaining);
                }

                // storedBytes is recomputed from the fresh arrays, where only the copied slots are
                // non-null.
                int n = 0;
                for (byte[] value : result.values) {
                    if (value != null) {
                        n++;
                        result.storedBytes += value.length;
                    }
                }
                assert n == newSize;
            }
        }

        return result;
    }

    @Override
    public String toString() {
        // This builds or reuses the cached view, so calling toString also leaves a view cached.
        return view(null).toString();
    }

}
