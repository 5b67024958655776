package com.dortaria.diffusion.server.timeseries.query;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

import net.jcip.annotations.Immutable;

/**
 * Static view on the content of a {@link TimeSeriesStorage}.
 */
@Immutable
class TimeSeriesArrayView implements TimeSeriesQueryable {

    /**
     * Shared result for every query that selects nothing. Both bounds are 0, so contains() is
     * false for every index.
     */
    private static final IndexRange EMPTY_INDEX_RANGE = new IndexRange(0, 0);

    private final DataType<?> valueDataType;
    private final long initialSequence;
    private final int size;
    private final long[] timestamps;
    private final String[] authors;
    private final byte[][] values;
    private final long[] originalSequences;

    /**
     * This works as a modulus only when the arrays' length is a power of two. mask(x) then equals
     * x mod length, including for negative x.
     */
    private final int mask;

    TimeSeriesArrayView(
            DataType<?> valueDataType,
            long lastSequence,
            int size,
            long[] timestamps,
            String[] authors,
            byte[][] values,
            long[] originalSequences) {
        this.valueDataType = valueDataType;
        // This is the sequence number of the oldest held event. Example: lastSequence 109 and size
        // 10 give 100.
        this.initialSequence = lastSequence + 1 - size;
        this.size = size;
        this.authors = authors;
        this.values = values;
        this.timestamps = timestamps;
        this.originalSequences = originalSequences;
        this.mask = timestamps.length - 1;
    }

    /**
     * Immutable value determining two possible timeseries indexes.
     *
     * <p>If a timestamp matches exactly an entry in the series, we want to
     * be able to produce both the index of the first occurrence of it,
     * and the index of the first event after all occurrences of that timestamp.
     *
     * <p>If the timestamp matches no entry in the series, both indexes will be the same.
     */
    @Immutable
    private final class IPoint {
        private final int index;
        private final Type type;
        /**
         * Null when the point was clamped outside the series and no timestamp was supplied;
         * timestamp() then throws.
         */
        private final Long knownTimestamp;

        IPoint(long index) {
            this(index, Type.AT_INDEX);
        }

        IPoint(long index, Type type) {
            this(index, type, null);
            assert (type != Type.AT_TIMESTAMP);
        }

        /**
         * Clamps the logical index. Below 0 becomes BEFORE_INDEX at 0, and size or above becomes
         * AT_INDEX at size, so both slice bounds stay within [0, size]. Only an in-range point
         * without a given timestamp reads one from the buffer.
         */
        IPoint(long index, Type type, Long timestamp) {
            if (index < 0) {
                assert (type != Type.BEFORE_INDEX);
                this.index = 0;
                this.type = Type.BEFORE_INDEX;
                this.knownTimestamp = timestamp;
            } else if (index >= size) {
                this.index = size;
                this.type = Type.AT_INDEX;
                this.knownTimestamp = timestamp;
            } else {
                this.index = (int) index;
                this.type = type;
                if (timestamp != null) {
                    knownTimestamp = timestamp;
                } else {
                    knownTimestamp = timestamps[toArrayIndex(this.index)];
                }
            }
        }

        /**
         * If the query anchor is just after the event, we expect
         * to treat it as the next slice index.
         * For example, if trying to query everything from
         * {@code latest.offset(1.hours)} to {@code original.latest},
         * we expect to include the event matching {@code latest}.
         */
        int nextIndexExclusive() {
            return type == Type.BEFORE_INDEX ? index : Math.min(size, index + 1);
        }

        /**
         * If the query anchor is just before the event, we expect
         * to treat it as the starting slice index.
         * For example, if trying to query everything from
         * {@code original.earliest} to {@code latest.offset(1.hours).next},
         * we expect to include the event matching {@code latest}.
         */
        int nextIndexInclusive() {
            return index;
        }

        long timestamp() {
            if (knownTimestamp != null) {
                return knownTimestamp;
            }
            throw new IllegalStateException();
        }

        /**
         * Orders points by index, then by type in reverse declaration order.
         *
         * @param o the other
         * @return a negative value, zero or a positive value as this point
         * is before, at or after the other
         */
        private int compare(IPoint o) {
            final int i = Integer.compare(index, o.index);
            if (i != 0) {
                return i;
            }
            // Reversed so that, at the same index, BEFORE_INDEX sorts first and AT_TIMESTAMP last.
            return o.type.compareTo(type);
        }
    }

    /**
     * Ordered as following:
     * <ul><li>{@link Type#AT_TIMESTAMP}</li>
     * <li>{@link Type#AT_INDEX}</li>
     * <li>{@link Type#BEFORE_INDEX}</li>
     * </ul>
     */
    private enum Type {
        /**
         * The timestamp matches exactly a timestamp of an event in the series.
         */
        AT_TIMESTAMP,
        /**
         * The axis matches exactly the same value as another value in the series.
         */
        AT_INDEX,
        /**
         * The timestamp matches no event, the axis matches no value in the series,
         * and the axis lies before the value at {@code index}.
         */
        BEFORE_INDEX,;
    }

    private int mask(long x) {
        return (int) (x & mask);
    }

    /**
     * Example: with length 16 and initialSequence 100, index 0 maps to slot 4 and index 15 to slot
     * 3.
     */
    private int toArrayIndex(int index) {
        return mask(index + initialSequence);
    }

    /**
     * Inverse of toArrayIndex. The negative difference wraps under the mask: slot 3 with
     * initialSequence 100 and length 16 gives (3 - 100) & 15 = 15.
     */
    private int fromArrayIndex(int arrayIndex) {
        return mask(arrayIndex - initialSequence);
    }

    /**
     * The binary searches need timestamps ascending in logical order. With duplicate timestamps a
     * search may land on any of them, so callers widen AT_TIMESTAMP points with the leftmost and
     * rightmost match scans.
     */
    private IPoint resolveTimestamp(long timestamp) {

        final int start = toArrayIndex(0);
        final int end = toArrayIndex(size);

        // start equals end when the buffer is full, so a full buffer always takes the two-search
        // path, even when start is 0.
        if (start < end) {
            // the timestamps occupy a contiguous part of the buffer,
            // between indexes [start, end). Look for a value match within it.
            final int bs = Arrays.binarySearch(timestamps, start, end, timestamp);
            // bs is the index containing the value (if bs >= 0)
            if (bs >= 0) {
                return new IPoint(fromArrayIndex(bs), Type.AT_TIMESTAMP, timestamp);
            }
            // No direct match. bs gives the insertion point in two's complement notation
            return new IPoint(fromArrayIndex(-bs - 1), Type.BEFORE_INDEX, timestamp);
        }

        // timestamps occupy a non-contiguous part of the buffer
        // containing a 'wrapping point' where the original timestamps
        // array was divided. Two binary searches will be required.

        // look for an exact match in the left hand side
        final int left = Arrays.binarySearch(timestamps, 0, end, timestamp);

        // If an exact match is found, we are done
        if (left >= 0) {
            return new IPoint(fromArrayIndex(left), Type.AT_TIMESTAMP, timestamp);
        }

        // See if the insertion point is inside the LHS
        final int leftInsertionPoint = -left - 1;
        // An insertion point above 0 means the timestamp is not older than slot 0, so its position
        // lies in the left part. At 0 it lies in the right part or before everything.
        if (leftInsertionPoint > 0) {
            return pointBeforeIndexHandlingOverflow(leftInsertionPoint, end, timestamp);
        }

        // Look for an exact match in the right hand side
        final int right = Arrays.binarySearch(timestamps, start, timestamps.length, timestamp);

        // If the exact match is there, we are done
        if (right >= 0) {
            return new IPoint(fromArrayIndex(right), Type.AT_TIMESTAMP, timestamp);
        }
        // An insertion point of length means after every entry of the right part, which is just
        // before slot 0.
        return pointBeforeIndexHandlingOverflow(-right - 1, timestamps.length, timestamp);
    }

    /**
     * @return The point before arrayIndex, except if arrayIndex is actually past the end
     */
    private IPoint pointBeforeIndexHandlingOverflow(int arrayIndex, int end, long timestamp) {
        // When the buffer is full, the past-the-end slot masks to logical index 0. Passing
        // timestamps.length instead lets IPoint clamp it to size rather than treat it as the first
        // event.
        final int index = fromArrayIndex(arrayIndex);
        return new IPoint(
                index == 0 && (arrayIndex == end) ? timestamps.length : index,
                Type.BEFORE_INDEX,
                timestamp);
    }

    /**
     * Resolve a point with an absolute or offset type to a point in this view.
     *
     * @param point the point to resolve
     * @param queryType the type of query, which decides which events are counted
     */
    private IPoint resolveAbsolutePoint(RangeQueryParameters.Point point, RangeQueryParameters.QueryType queryType) {
        switch (point.getType()) {
        case ABSOLUTE_START:
            // try to return a valid timestamp
            return new IPoint(0L, Type.BEFORE_INDEX, timestamps[toArrayIndex(0)]);
        case ABSOLUTE_SEQUENCE:
            // A sequence outside the stored events is clamped by IPoint and carries no timestamp.
            return new IPoint(point.getValue() - initialSequence);
        case OFFSET_SEQUENCE:
            // The n-th counted event from the end. Example: size 10 and value 3, counting all
            // events, give index 7. Too few events give -1, which is clamped to the start.
            return new IPoint(countDown(size, point.getValue(), countPredicate(queryType)));
        case ABSOLUTE_TIME:
            return resolveTimestamp(point.getValue());
        case OFFSET_TIME:
            // The offset is taken back from the newest event's timestamp.
            return resolveTimestamp(timestamps[toArrayIndex(size - 1)] - point.getValue());
        default:
            throw new AssertionError(point + " is not absolute");
        }
    }

    private IntPredicate countPredicate(RangeQueryParameters.QueryType queryType) {
        if (queryType == RangeQueryParameters.QueryType.VALUES) {
            // VALUES queries count only original events, not edits.
            return this::isOriginalEdit;
        }
        return x -> true;
    }


    private boolean isOriginalEdit(int index) {
        // An event is original when its original sequence is its own sequence.
        return originalIndex(index) == index;
    }

    private long originalIndex(int index) {
        return originalSequences[toArrayIndex(index)] - initialSequence;
    }

    /**
     * Decrements a variable to begin with and repeatedly test if the predicate holds
     * while the counter holds.
     *
     * @param start      an exclusive upper bound for {@code i} below which to start finding values for which
     *                   {@code predicate.test(i) == true}
     * @param n          the minimum number of values for which the predicate should hold.
     *                   Implementations will return {@code i = -1} if there are less than
     *                   {@code n} values {@code i} which are lower than {@code start}
     *                   and for which {@code predicate.test(i) == true}
     * @param predicate  a predicate telling us which indexes to count
     * @return an index {@code i}, where {@code 0 <= i < start}, which is the largest value for
     * which there are exactly {@code n} integers {@code i} satisfying the conditions:
     * <ul>
     * <li>{@code i < start} and</li>
     * <li>{@code predicate.test(i) == true}.</li>
     * </ul>
     * or if {@code n} is greater than the number of integers satisfying these conditions,
     * return {@code i = -1}.
     */
    private static long countDown(int start, long n, IntPredicate predicate) {
        // n of 0 returns start unchanged. Example: start 10, n 3, every index counted gives 7.
        int i = start;
        for (int c = 0; c < n; ++c) {
            do {
                i -= 1;
                if (i < 0) {
                    return -1;
                }
            }
            while (!predicate.test(i));
        }
        return i;
    }

    /**
     * Increments a variable to begin with and repeatedly test if the predicate holds
     * while the counter holds.
     *
     * @param start      an exclusive lower bound for {@code i} above which to start finding values for which
     *                   {@code predicate.test(i) == true}
     * @param n          the minimum number of values for which the predicate should hold.
     *                   Implementations will return {@code i = size} if there are less than
     *                   {@code n} values {@code i} which are greater than {@code start}
     *                   and for which {@code predicate.test(i) == true}
     * @param predicate  a predicate telling us which indexes to count
     * @return an index {@code i}, where {@code start < i < size}, which is the smallest value for
     * which there are exactly {@code n} integers {@code i} satisfying the conditions:
     * <ul>
     * <li>{@code i > start} and</li>
     * <li>{@code predicate.test(i) == true}.</li>
     * </ul>
     * or if {@code n} is greater than the number of integers satisfying these conditions,
     * return {@code i = size}.
     */
    private long countUp(int start, long n, IntPredicate predicate) {
        // n of 0 returns start unchanged. Example: start 5, n 3, every index counted gives 8.
        int i = start;
        for (int c = 0; c < n; ++c) {
            do {
                i += 1;
                if (i >= size) {
                    return size;
                }
            }
            while (!predicate.test(i));
        }
        return i;
    }

    /**
     * Represents the first index inclusive and the second index exclusive of a query.
     */
    @Immutable
    static final class IndexRange {
        private final int first;
        private final int second;

        IndexRange(int first, int second) {
            this.first =  first;
            this.second = second;
        }

        int getFirst() {
            return first;
        }

        int getSecond() {
            return second;
        }

        /**
         * @param index an index
         * @return {@code true} iff this range contains the given index
         */
        boolean contains(long index) {
            return index >= first && index < second;
        }
    }

    private IndexRange toIndexRange(IPoint i1, IPoint i2) {
        final int first;
        final int second;
        // The two points may arrive in either order.
        if (i1.compare(i2) <= 0) {
            // An exact timestamp match is widened to every event sharing that timestamp.
            first =  i1.type == Type.AT_TIMESTAMP ? findLeftmostTimestampMatch(i1) : i1.nextIndexInclusive();
            second = i2.type == Type.AT_TIMESTAMP ? findRightmostTimestampMatch(i2) : i2.nextIndexExclusive();
        } else {
            first =  i2.type == Type.AT_TIMESTAMP ? findLeftmostTimestampMatch(i2) : i2.nextIndexInclusive();
            second = i1.type == Type.AT_TIMESTAMP ? findRightmostTimestampMatch(i1) : i1.nextIndexExclusive();
        }
        // Happens when both points fall before the same event, or the span runs backwards past the
        // anchor.
        if (second <= first) {
            return EMPTY_INDEX_RANGE;
        }
        return new IndexRange(first, second);
    }

    /**
     * Only called for AT_TIMESTAMP points, whose index is in range, so reading at v is valid.
     * Returns the first index with the same timestamp.
     */
    private int findLeftmostTimestampMatch(IPoint p) {
        final int v = p.nextIndexInclusive();
        final long key = timestamps[toArrayIndex(v)];
        for (int i = v - 1; i > -1; --i) {
            if (timestamps[toArrayIndex(i)] != key) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Returns one past the last index whose timestamp equals the one at v - 1.
     */
    private int findRightmostTimestampMatch(IPoint p) {
        final int v = p.nextIndexExclusive();
        final long key = timestamps[toArrayIndex(v - 1)];
        for (int i = v; i < size; ++i) {
            if (timestamps[toArrayIndex(i)] != key) {
                return i;
            }
        }
        return size;
    }

    private IndexRange relativeTimeSpanToIndexRange(RangeQueryParameters.Range range, IPoint anchor, long time) {
        // A zero duration selects nothing.
        if (time == 0) {
            return EMPTY_INDEX_RANGE;
        }
        final long spanTime;
        try {
            // Fails when the anchor was clamped outside the series without a timestamp, such as a
            // sequence beyond the stored events. This is reported as an invalid query.
            spanTime = anchor.timestamp() + time;
        } catch (IllegalStateException e) {
            throw new TimeSeries.InvalidQueryException("Anchor for RangeQuery"
                    + range + " lies outside " + this);
        }
        return toIndexRange(anchor, resolveTimestamp(spanTime));
    }

    /**
     * Convert a {@link RangeQueryParameters.Range} to a set of indexes
     * into the backing arrays.
     *
     * @param range the range to resolve
     * @param queryType the type of query being requested
     * @return the index range of the parameters and queryType given
     */
    IndexRange toIndexRange(RangeQueryParameters.Range range, RangeQueryParameters.QueryType queryType) {
        // Also keeps resolveAbsolutePoint from reading timestamps of an empty buffer.
        if (size == 0) {
            return EMPTY_INDEX_RANGE;
        }
        final IPoint anchorIPoint = resolveAbsolutePoint(range.getAnchor(), queryType);
        final IPoint spanIPoint;
        final RangeQueryParameters.Point span = range.getSpan();
        switch (span.getType()) {
        case NEXT_TIME:
            return relativeTimeSpanToIndexRange(range, anchorIPoint, span.getValue());
        case PREVIOUS_TIME:
            // Negated so the span ends before the anchor.
            return relativeTimeSpanToIndexRange(range, anchorIPoint, -span.getValue());
        // The anchor counts as one of the n events. An AT_INDEX anchor at 9 with value 3 starts
        // from exclusive bound 10, gives 7, and so the range is [7, 10).
        case PREVIOUS_COUNT:
            // count values/samples downwards so the first index satisfying the queryType parameter is returned
            spanIPoint = new IPoint(countDown(
                    anchorIPoint.type == Type.AT_TIMESTAMP ?
                            findRightmostTimestampMatch(anchorIPoint) :
                            anchorIPoint.nextIndexExclusive(),
                    span.getValue(),
                    countPredicate(queryType)));
            break;
        // countUp skips its start, so starting at an AT_INDEX anchor still yields n events
        // including it. Anchor 5 with value 3 gives 8 and the range [5, 8).
        case NEXT_COUNT:
            // count values/samples upwards so the last index satisfying the queryType parameter is returned
            spanIPoint = new IPoint(
                    countUp(
                            anchorIPoint.type == Type.AT_TIMESTAMP ?
                                    findLeftmostTimestampMatch(anchorIPoint) :
                                    Math.max(0, anchorIPoint.nextIndexExclusive() - 1),
                            span.getValue(),
                            countPredicate(queryType)),
                    Type.BEFORE_INDEX);
            break;
        default:
            // Absolute spans resolve exactly like an anchor.
            spanIPoint = resolveAbsolutePoint(span, queryType);
        }
        return toIndexRange(anchorIPoint, spanIPoint);
    }

    @Override
    public RangeQueryResult query(RangeQueryParameters parameters) {
        final RangeQueryParameters.QueryType queryType = parameters.getQueryType();
        // view selects the original events of interest; edits selects the events scanned for
        // changes to them.
        final IndexRange view = toIndexRange(parameters.getViewRange(), queryType);
        final IndexRange edits = toIndexRange(parameters.getEditRange(), queryType);
        switch (queryType) {
        case ALL_EDITS:
            // Every event in the edit range whose original lies in the view.
            return toResult(i -> view.contains(originalIndex(i)) ? i : -1, edits, parameters.getLimit());
        case LATEST_EDITS:
            // Because scanning runs newest first, the first event seen for each original is its
            // latest.
            RangeBits seenLatestEdit = new RangeBits(view);
            return toResult(i -> {
                long oi = originalIndex(i);
                // Originals in the view are always kept without marking their bit, so the newest
                // edit of each original is kept as well.
                return ((i == oi) && view.contains(oi)) || seenLatestEdit.shouldProcess(oi) ? i : -1;
            }, edits, parameters.getLimit());
        case VALUES:
            LatestEvents latestEdits = new LatestEvents(view, edits);
            // Scans the originals in the view and emits, in place of each, its latest event in the
            // edit range. If it has none, it is left out.
            return toResult(i -> isOriginalEdit(i) ? latestEdits.latestIndex(i) : -1, view, parameters.getLimit());
        default:
            RangeBits seenEdits = new RangeBits(view);
            // Keeps only the newest event for each original in the view.
            return toResult(i -> seenEdits.shouldProcess(originalIndex(i)) ? i : -1, edits, parameters.getLimit());
        }
    }

    /**
     * include returns the index to emit, or a negative value to skip. Scanning newest first keeps
     * the newest matches when the limit cuts in, while selected still counts every match. The
     * final reverse restores ascending order.
     */
    private RangeQueryResult toResult(IntUnaryOperator include, IndexRange scanRange, long limit) {
        int selected = 0;
        final List<TimeSeries.Event<IBytes>> results = new ArrayList<>(scanRange.getSecond() - scanRange.getFirst());
        for (int i = scanRange.getSecond() - 1; i >= scanRange.getFirst(); --i) {
            final int replacement = include.applyAsInt(i);
            if (replacement >= 0) {
                if (results.size() < limit) {
                    results.add(new EventImpl(replacement));
                }
                ++selected;
            }
        }
        Collections.reverse(results);
        return new RangeQueryResult(valueDataType, selected, results);
    }

    @Override
    public String toString() {
        if (size == 0) {
            return "empty time series";
        }
        final StringBuilder sb = new StringBuilder(128);
        sb.append("time series from sequence number ").append(initialSequence)
                .append(" to ").append(initialSequence + size - 1);
        return sb.toString();
    }

    @Immutable
    private final class LatestEvents {
        private final int firstIndex;
        private final int[] latest;

        /**
         * Later events overwrite earlier ones, so each slot ends with the highest edit-range index
         * whose original is that view index, or -1 if there is none.
         */
        LatestEvents(IndexRange view, IndexRange edits) {
            firstIndex = view.getFirst();
            latest = new int[view.getSecond() - firstIndex];
            Arrays.fill(latest, -1);
            for (int i = edits.getFirst() ; i < edits.getSecond(); ++i) {
                final long originalIndex = originalIndex(i);
                if (view.contains(originalIndex)) {
                    latest[(int) (originalIndex - firstIndex)] = i;
                }
            }
        }

        int latestIndex(long originalIndex) {
            final long x = originalIndex - firstIndex;
            if (x < 0 || x >= latest.length) {
                return -1;
            }
            return latest[((int) x)];
        }
    }

    @Immutable
    private static final class RangeBits {
        private final BitSet bits;
        private final IndexRange view;

        RangeBits(IndexRange view) {
            this.bits = new BitSet(view.getSecond() - view.getFirst());
            this.view = view;
        }

        /**
         * True only the first time each index inside the view is passed; indexes outside the view
         * are always false.
         */
        boolean shouldProcess(long index) {
            if (view.contains(index)) {
                final int bit = (int) (index - view.getFirst());
                if (!bits.get(bit)) {
                    bits.set(bit, true);
                    return true;
                }
            }
            return false;
        }
    }

    @Immutable
    private final class EventImpl implements TimeSeries.Event<IBytes> {

        private final int index;

        EventImpl(int index) {
            this.index = index;
        }

        @Override
        public long sequence() {
            return initialSequence + index;
        }

        @Override
        public long timestamp() {
            return timestamps[toArrayIndex(index)];
        }

        @Override
        public String author() {
            return authors[toArrayIndex(index)];
        }

        @Override
        public IBytes value() {
            return IBytes.toIBytes(values[toArrayIndex(index)]);
        }

        @Override
        public TimeSeries.EventMetadata originalEvent() {
            final long originalIndex = originalIndex(index);
            assert originalIndex >= 0 && originalIndex <= size;
            // An original event is its own original.
            if (originalIndex == index) {
                return this;
            }
            return new EventImpl((int) originalIndex);
        }

        @Override
        public boolean isEditEvent() {
            return !TimeSeriesArrayView.this.isOriginalEdit(index);
        }

        @Override
        public <T> TimeSeries.Event<T> withValue(T newValue) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder(64);
            sb.append(isEditEvent() ? "edit(" : "original(")
                .append(sequence()).append(", ")
                .append(timestamp()).append(", ")
                .append(author()).append(", ")
                .append(value());
            if (isEditEvent()) {
                sb.append(", ").append(originalEvent());
            }
            sb.append(')');
            return sb.toString();
        }
    }
}
