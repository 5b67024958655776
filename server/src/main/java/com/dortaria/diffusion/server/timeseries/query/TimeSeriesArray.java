package com.dortaria.diffusion.server.timeseries.query;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.util.Arrays;
import java.util.Optional;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * 'Tight' model for a Time Series record.
 * <p>
 * In order to reduce the memory used for the time series history, this does not delegate to
 * {@link com.dortaria.diffusion.client.features.TimeSeries.Event}. Instead, it duplicates fields of the same
 * types.
 */
@ThreadSafe
final class TimeSeriesArray implements TimeSeriesStorage {
    /**
     * Storage starts with capacity 0 and mask 0, and the first append allocates arrays.
     */
    private static final byte[][] EMPTY_VALUES = new byte[0][];
    private static final long[] EMPTY_LONGS = new long[0];
    private static final String[] EMPTY_STRINGS = new String[0];

    /**
     * When set, isInvalidTimestamp always returns false, so timestamps earlier than the latest are
     * accepted.
     */
    private static final boolean ACCEPT_INVALID_TIMESTAMPS = ConfigurationUtils.getBooleanSystemProperty(
        "diffusion.storage.timeseries.accept_invalid_timestamps");

    /**
     * Maximum number of events to store.
     */
    private final long maxSize;
    /**
     * Maximum store duration.
     */
    private final long maxDuration;

    @GuardedBy("this")
    private long[] timestamps = EMPTY_LONGS;

    @GuardedBy("this")
    private String[] authors = EMPTY_STRINGS;

    @GuardedBy("this")
    private byte[][] values = EMPTY_VALUES;

    @GuardedBy("this")
    private long[] originalSequences = EMPTY_LONGS;

    @GuardedBy("this")
    private int size = 0;

    @GuardedBy("this")
    private long storedBytes = 0;

    @GuardedBy("this")
    private long lastSequence = -1L;

    /**
     * Capacity minus one. Capacity is always a power of two (or zero), so sequence s lives at
     * index s & mask.
     */
    @GuardedBy("this")
    private int mask = 0;

    /**
     * Cached version of the view. Calls to {@link #view(DataType)} are
     * expected to be relatively cheap, so the view is not recreated on
     * every call.
     * <p>
     * However, this view can be invalidated if the storage is modified
     * (e.g. through calls to
     * {@link #append(TimeSeries.Event)},
     * {@link #trimToFirstNonOrphanedEvent()} or
     * {@link #dropTail(long)}). In order
     * to protect the cached view from modifications that may affect it, before
     * the storage is modified, we create copies of the arrays used
     * in the cached view. This means that the views will remain independent
     * (albeit with a modest memory overhead).
     * <p>
     * If, however, sequential calls to {@link #view(DataType)} occur without calls to
     * storage modification methods, the same instance is currently returned.
     */
    @GuardedBy("this")
    private TimeSeriesArrayView cachedView = null;

    /**
     * Constructor.
     *
     * @param maxSize the maximum event count permitted in storage before old events are evicted.
     * @param maxDuration the maximum age (age of newest event vs age of oldest event) permitted in storage
     *                   before old events are evicted.
     */
    TimeSeriesArray(long maxSize, long maxDuration) {
        this.maxSize = maxSize;
        this.maxDuration = maxDuration;
    }

    @SuppressWarnings("ConditionalExpressionWithIdenticalBranches")
    @Override
    public synchronized AppendResult append(TimeSeries.Event<IBytes> event) {
        final long newSequence = event.sequence();

        // The first event is taken whatever its sequence or timestamp.
        if (lastSequence < 0) {
            // Always accept the first event.
            append(event, newSequence);

            return AppendResult.SUCCESS;
        }

        final long expectedSequence = lastSequence + 1;
        // The duplicate check runs before the timestamp check, so an old sequence reports
        // DUPLICATE even when its timestamp is also earlier.
        if (newSequence < expectedSequence) {
            return AppendResult.DUPLICATE;
        }
        else if (isInvalidTimestamp(event.timestamp())) {
            return AppendResult.INVALID_TIMESTAMP;
        }
        else if (newSequence > expectedSequence) {
            // An event sequence gap occurred: the gap is permitted and the
            // new event is accepted.

            // Reset state.
            detachCachedView();
            size = 0;
            storedBytes = 0;

            // With size zero the purge loop does nothing and only the new event is reachable.
            // Older slots are not cleared, just left outside the range.
            append(event, newSequence);

            return AppendResult.SEQUENCE_GAP;
        }
        else {
            append(event, expectedSequence);

            return AppendResult.SUCCESS;
        }
    }

    /**
     * Returns the given timestamp adjusted by the given duration.
     * <p>
     * The timestamp is adjusted by subtracting the duration from the given value and returning the result.
     * Also returns {@link Long#MIN_VALUE} instead of underflowing to the maximum possible value.
     *
     * @param timestamp the timestamp to be offset
     * @param duration the duration to apply
     * @return the timestamp less the duration, or {@link Long#MIN_VALUE} on underflow
     */
    private static long offsetTimestamp(long timestamp, long duration) {
        long r = timestamp - duration;

        // Subtracting a positive duration can only wrap upward. For example, MIN_VALUE + 5 minus
        // 10 wraps to near MAX_VALUE, which is caught here.
        return r > timestamp ? Long.MIN_VALUE : r;
    }

    private void append(TimeSeries.Event<IBytes> event, long sequence) {
        /*
         * First purge events that break the observation window
         * from this point on.
         */
        final long minTimestamp = offsetTimestamp(event.timestamp(), maxDuration);

        // Walks from the oldest stored sequence, sequence - size. It stops at the first event
        // inside the window, since timestamps are non-decreasing unless invalid timestamps are
        // accepted.
        for (long s = sequence - size; s < sequence; ++s) {
            final int i = mask(s);

            if (timestamps[i] >= minTimestamp) {
                break;
            }

            deleteEvent(i);
            size--;
        }

        final int previousSize = size;
        // Below maxSize the buffer grows by one slot. At maxSize the oldest slot is freed instead
        // and size stays the same. For example, with maxSize 3 holding 5..7, appending 8 drops 5.
        if (previousSize < maxSize) {
            ensureCapacity(previousSize + 1);
            size = previousSize + 1;
        }
        else {
            deleteEvent(mask(sequence - previousSize));
        }
        /*
         * Then append the new event.
         */
        final int index = mask(sequence);
        timestamps[index] = event.timestamp();
        authors[index] = event.author();

        final byte[] bs = event.value().toByteArrayInternal();
        // Counts only value bytes, not timestamps or authors.
        storedBytes += bs.length;
        values[index] = bs;
        originalSequences[index] = event.originalEvent().sequence();
        lastSequence = sequence;
        // Makes the next view() build a new view that includes this event.
        cachedView = null;
    }

    /**
     * Should be called only with a mutex held.
     */
    private void deleteEvent(int index) {
        // Detach first so an existing view keeps the value and author about to be nulled.
        detachCachedView();

        storedBytes -= values[index].length;
        values[index] = null; // Release the deleted object.
        authors[index] = null;
    }

    private void detachCachedView() {
        // invalidate the cache
        if (cachedView != null) {
            // duplicate any arrays used by the cache, before this storage changes in place
            timestamps = Arrays.copyOf(timestamps, values.length);
            // Copies keep the current length, so the mask stays valid.
            originalSequences = Arrays.copyOf(originalSequences, values.length);
            authors = Arrays.copyOf(authors, values.length);
            values = Arrays.copyOf(values, values.length);

            cachedView = null;
        }
    }

    private int mask(long x) {
        // For example, capacity 8 gives mask 7, so sequence 13 maps to index 5.
        return (int)(x & (long) mask);
    }

    @Override
    public synchronized long nextSequenceNumber() {
        return lastSequence + 1L;
    }

    private void ensureCapacity(int minCapacity) {
        final int oldCapacity = values.length;
        if (minCapacity <= oldCapacity) {
            return;
        }

        // Only reached when the buffer is full. Indexes below pivot hold the newest events, and
        // those from pivot upward hold the oldest.
        final int newCapacity = DiffusionMath.findNextPowerOfTwo(minCapacity);
        final int pivot = mask(lastSequence + 1L);

        mask = newCapacity - 1;

        // Example: capacity 4 holding 6..9 at indexes 2,3,0,1 has pivot 2. With capacity 8,
        // sequence 10 still maps to 2, so 8 and 9 stay at 0 and 1 while 6 and 7 move up to 6 and
        // 7. With 6..9 held instead, pivot 2 moves to 6, so 8 and 9 go to indexes 4 and 5.
        if (pivot == mask(lastSequence + 1L)) {
            // Pivot unchanged: the lower part stays in place and
            // the upper part moves up by the old capacity.
            growArrays(oldCapacity, newCapacity, pivot, 0, pivot + oldCapacity);
        }
        else {
            // Pivot moved: the lower part goes after the old capacity
            // and the upper part stays in place.
            growArrays(oldCapacity, newCapacity, pivot, oldCapacity, pivot);
        }
    }

    private void growArrays(int oldCapacity, int newCapacity, int pivot, int leftStart, int rightStart) {
        long[] oldTimestamps = timestamps;
        long[] oldOriginalSequences = originalSequences;
        String[] oldAuthors = authors;
        byte[][] oldValues = values;

        // Fresh arrays replace the fields, so a cached view keeps the old arrays untouched and
        // needs no detaching.
        allocateNewArrays(newCapacity);

        arraysCopy(
            oldTimestamps,
            oldOriginalSequences,
            oldAuthors,
            oldValues,
            0,
            leftStart,
            pivot);

        arraysCopy(
            oldTimestamps,
            oldOriginalSequences,
            oldAuthors,
            oldValues,
            pivot,
            rightStart,
            oldCapacity - pivot);
    }

    private void allocateNewArrays(int newCapacity) {
        timestamps = new long[newCapacity];
        originalSequences = new long[newCapacity];
        authors = new String[newCapacity];
        values = new byte[newCapacity][];
    }

    private void arraysCopy(
        long[] oldTimestamps,
        long[] oldOriginalSequences,
        String[] oldAuthors,
        byte[][] oldValues,
        int srcPos,
        int destPos,
        int length) {

        System.arraycopy(
            oldTimestamps,
            srcPos,
            timestamps,
            destPos,
            length);

        System.arraycopy(
            oldOriginalSequences,
            srcPos,
            originalSequences,
            destPos,
            length);

        System.arraycopy(
            oldAuthors,
            srcPos,
            authors,
            destPos,
            length);

        System.arraycopy(
            oldValues,
            srcPos,
            values,
            destPos,
            length);
    }

    private void arraysCopy(TimeSeriesArray original, int srcPos, int destPos, int length) {
        // Called from copyWith while this lock is already held; the lock is reentrant.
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
        // The cached view is returned whatever valueDataType is passed.
        final TimeSeriesArrayView result = cachedView;
        if (result != null) {
            return result;
        }

        // The view shares the live arrays. detachCachedView copies them before any in-place
        // deletion.
        final TimeSeriesArrayView newView = new TimeSeriesArrayView(
                valueDataType,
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
        // Stored sequences run from lastSequence - size + 1 to lastSequence.
        if (sequence <= lastSequence - size ||
            sequence > lastSequence) {

            // Event was evicted or sequence is in the future.
            return null;
        }
        else {
            final int index = mask(sequence);
            // Check the sequence of an existing event.
            if (originalSequences[index] != sequence) {
                // The stored event is not an original event.
                return null;
            }
            else {
                return new EventMetadataImpl(sequence,
                    timestamps[index],
                    authors[index]);
            }
        }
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
        return size == 0 ? 0 : values[mask(lastSequence)].length;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @Override
    public synchronized boolean isInvalidTimestamp(long timestamp) {
        // A timestamp equal to the latest stored one is valid; only earlier ones are rejected.
        return !ACCEPT_INVALID_TIMESTAMPS
            && lastSequence >= 0
            && timestamps.length > 0
            && timestamp < timestamps[mask(lastSequence)];
    }

    @Override
    public synchronized String diagnosticSummary() {
        return "lastSequence=" + lastSequence +
            " storedTsAtLast=" +
            (timestamps.length > 0 ? timestamps[mask(lastSequence)] : -1L) +
            " size=" + size +
            " capacity=" + timestamps.length +
            " maskLast=" + mask(lastSequence);
    }

    @Override
    public synchronized boolean isDuplicateSequence(long sequence) {
        return lastSequence != -1L && sequence <= lastSequence;
    }

    @Override
    public synchronized Optional<TimeSeries.Event<IBytes>> trimToFirstNonOrphanedEvent() {
        // advance beyond the first orphaned events, if any, and return the first non-orphaned event
        for (long seq = lastSequence - size + 1; seq <= lastSequence; ++seq) {
            final int index = mask(seq);

            final long originalSequence = originalSequences[index];

            if (seq == originalSequence) {
                final TimeSeries.EventMetadata metadata =
                    new EventMetadataImpl(seq, timestamps[index], authors[index]);

                return Optional.of(EventImpl.createEvent(
                    metadata,
                    metadata,
                    IBytes.toIBytes(values[index])));
            }
            else {
                deleteEvent(index);
                size--;
            }
        }

        return Optional.empty();
    }

    @Override
    public synchronized TimeSeriesStorage copyWith(long newMaxSize, long newMaxDuration) {
        if (newMaxSize == 0) {
            // degenerate case
            return new EmptyTimeSeriesStorage(lastSequence);
        }

        final TimeSeriesArray result = new TimeSeriesArray(newMaxSize, newMaxDuration);

        // mutex order does not matter for this lock, as the new object is referenced only in this method
        synchronized (result) {
            // Sequence numbering carries over even if no events are kept.
            result.lastSequence = lastSequence;

            if (size > 0) {
                assert lastSequence >= 0;

                // The newest is the one with the latest expiry date.
                final long minTimestamp = offsetTimestamp(timestamps[mask(lastSequence)], newMaxDuration);

                // Here we iterate ordered from most recent down to the
                // oldest element. This is reverse iteration, counterintuitive
                // compared to how the rest of this class works.
                final long limit = Math.min(size, newMaxSize);
                int newSize = 0;
                for (; newSize < limit; ++newSize) {
                    // NB: newSize is incremented by this loop.
                    final int i = mask(lastSequence - newSize);
                    if (timestamps[i] < minTimestamp) {
                        break;
                    }
                }
                result.size = newSize;

                /*
                 * Now we can copy the matching range across from old to new.
                 * The new arrays hold no values except the ones that are
                 * copied across from the old arrays.
                 */
                final int newCapacity = DiffusionMath.findNextPowerOfTwo(newSize);

                final int oldCapacity = values.length;
                assert newCapacity <= oldCapacity;

                // Calculate where new values will be added.
                final int oldPivot = mask(nextSequenceNumber());

                // Set up storage, each array is independent of this one.
                result.mask = newCapacity - 1;

                // Calculate where new values will be added.
                final int newPivot = result.mask(result.lastSequence + 1L);

                // Allocate new arrays with the smaller capacity needed.
                result.allocateNewArrays(newCapacity);

                // The new mask keeps only low bits of the old one, so the pivots agree whenever
                // the old pivot is below the new capacity.
                assert oldPivot == newPivot || oldPivot >= newCapacity :
                    oldPivot + ", " + newPivot;

                // Copy the values.
                if (newSize <= newPivot) {
                    // The newPivot is the position in the buffer where
                    // new values will be inserted.
                    // The start position in the destination buffer is
                    // thus newPivot-newSize.
                    // One part.
                    result.arraysCopy(
                        this,                // Copy from this.
                        oldPivot - newSize,  // from oldPivot - newSize.
                        newPivot - newSize,  // destPos.
                        newSize);            // newSize entries.
                }
                else {
                    // 2 parts.
                    // First, newPivot sized chunk ending at oldPivot.
                    result.arraysCopy(
                        this,                // Copy from this.
                        oldPivot - newPivot, // from oldPivot - newPivot.
                        0,                   // destPos.
                        newPivot);           // newPivot entries.

                    // Now the other part. This lands at the end of the array.
                    final int remaining = newSize - newPivot;
                    // Example: capacity 8 holding up to 10 gives oldPivot 3. Keeping 7..10 in
                    // capacity 4 gives newPivot 3, so 8..10 copy from 0..2 and 7 comes from old
                    // index 7 into new index 3.
                    final int from = (oldPivot == newPivot)
                        ? (oldCapacity - remaining)
                        : (oldPivot - newSize);

                    result.arraysCopy(
                        this,

                        from,
                        newCapacity - remaining,
                        remaining);
                }

                // Calculate stored bytes.
                int n = 0;
                // The new arrays hold only copied entries, so summing the non-null values gives
                // the stored bytes.
                for (byte[] value : result.values) {
                    if (value != null) {
                        ++n;
                        result.storedBytes += value.length;
                    }
                }

                assert n == newSize;
            }
        }
        return result;
    }

    @Override
    public synchronized void dropTail(long sequence) {
        // Does nothing when empty or when no stored event is after sequence.
        if (lastSequence < 0 || sequence >= lastSequence) {
            return;
        }

        // If sequence is older than every stored event, all of them are removed and size becomes
        // 0.
        final long first = Math.max(sequence + 1, lastSequence + 1 - size);

        for (long s = first; s <= lastSequence; ++s) {
            final int i = mask(s);

            deleteEvent(i);
            size--;
        }

        // The next accepted append must then be sequence + 1, unless it opens a gap.
        lastSequence = sequence;
    }

    @Override
    public String toString() {
        synchronized (this) {
            return new TimeSeriesArrayView(
                null,
                lastSequence,
                size,
                timestamps,
                authors,
                values,
                originalSequences).toString();
        }
    }
}
