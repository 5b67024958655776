package com.dortaria.diffusion.timeseries.query;

import java.time.Duration;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The parameters of a time series range query: the view range of original events, the edit range
 * of events searched for edits of them, the query type and the limit on the number of events.
 */
@Immutable
public final class RangeQueryParameters {

    /**
     * The kind of events a query returns.
     */
    public enum QueryType {
        /** The latest value of each original event in the view. */
        VALUES,
        /** Original events in the view and all of their edits. */
        ALL_EDITS,
        /** Original events in the view and the latest edit of each. */
        LATEST_EDITS,
        /** The events a new subscriber receives: the newest event for each original. */
        SUBSCRIPTION
    }

    /**
     * How a point is given.
     */
    public enum PointType {
        /** The start of the series. */
        ABSOLUTE_START,
        /** An event sequence number. */
        ABSOLUTE_SEQUENCE,
        /** A time in milliseconds since the epoch. */
        ABSOLUTE_TIME,
        /** A number of events back from the end. */
        OFFSET_SEQUENCE,
        /** A number of milliseconds back from the newest event. */
        OFFSET_TIME,
        /** A span of a number of events after the anchor. */
        NEXT_COUNT,
        /** A span of a number of milliseconds after the anchor. */
        NEXT_TIME,
        /** A span of a number of events before the anchor. */
        PREVIOUS_COUNT,
        /** A span of a number of milliseconds before the anchor. */
        PREVIOUS_TIME
    }

    /**
     * A point of a range.
     */
    @Immutable
    public static final class Point {
        private final PointType theType;
        private final long theValue;

        /**
         * Constructor.
         *
         * @param type how the point is given
         * @param value the value, whose meaning depends on the type
         */
        public Point(PointType type, long value) {
            theType = type;
            theValue = value;
        }

        /**
         * @return how the point is given
         */
        public PointType getType() {
            return theType;
        }

        /**
         * @return the value
         */
        public long getValue() {
            return theValue;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Point && ((Point) obj).theType == theType && ((Point) obj).theValue == theValue;
        }

        @Override
        public int hashCode() {
            return theType.hashCode() * 31 + Long.hashCode(theValue);
        }

        @Override
        public String toString() {
            return theType + "(" + theValue + ")";
        }
    }

    /**
     * A range: an anchor and a span from it.
     */
    @Immutable
    public static final class Range {
        private final Point theAnchor;
        private final Point theSpan;

        /**
         * Constructor.
         *
         * @param anchor where the range starts
         * @param span where the range ends, absolute or relative to the anchor
         */
        public Range(Point anchor, Point span) {
            theAnchor = anchor;
            theSpan = span;
        }

        /**
         * @return the anchor
         */
        public Point getAnchor() {
            return theAnchor;
        }

        /**
         * @return the span
         */
        public Point getSpan() {
            return theSpan;
        }

        /**
         * @param duration a duration
         * @return the range of the given duration before the newest event, to the end
         */
        public Range fromLast(Duration duration) {
            return new Range(new Point(PointType.OFFSET_TIME, duration.toMillis()), theSpan);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Range &&
                ((Range) obj).theAnchor.equals(theAnchor) && ((Range) obj).theSpan.equals(theSpan);
        }

        @Override
        public int hashCode() {
            return Objects.hash(theAnchor, theSpan);
        }

        @Override
        public String toString() {
            return "[" + theAnchor + ", " + theSpan + "]";
        }
    }

    private static final Range ALL = new Range(
        new Point(PointType.ABSOLUTE_START, 0),
        new Point(PointType.OFFSET_SEQUENCE, 0));

    /**
     * The default query: the values of all events, with no limit.
     */
    public static final RangeQueryParameters DEFAULT_RANGE_QUERY =
        new RangeQueryParameters(QueryType.VALUES, ALL, ALL, Long.MAX_VALUE);

    /**
     * All events, original and edit, with no limit.
     */
    public static final RangeQueryParameters ENTIRE_RANGE =
        new RangeQueryParameters(QueryType.ALL_EDITS, ALL, ALL, Long.MAX_VALUE);

    private final QueryType theQueryType;
    private final Range theViewRange;
    private final Range theEditRange;
    private final long theLimit;

    /**
     * Constructor.
     *
     * @param queryType the query type
     * @param viewRange the range of original events
     * @param editRange the range searched for edits
     * @param limit the most events to return
     */
    public RangeQueryParameters(QueryType queryType, Range viewRange, Range editRange, long limit) {
        theQueryType = queryType;
        theViewRange = viewRange;
        theEditRange = editRange;
        theLimit = limit;
    }

    /**
     * @return the query type
     */
    public QueryType getQueryType() {
        return theQueryType;
    }

    /**
     * @return the range of original events
     */
    public Range getViewRange() {
        return theViewRange;
    }

    /**
     * @return the range searched for edits
     */
    public Range getEditRange() {
        return theEditRange;
    }

    /**
     * @return the most events to return
     */
    public long getLimit() {
        return theLimit;
    }

    /**
     * @return true if the query returns edit history rather than only current values
     */
    public boolean isHistoricQuery() {
        return theQueryType == QueryType.ALL_EDITS || theQueryType == QueryType.LATEST_EDITS;
    }

    /**
     * @param queryType a query type
     * @return these parameters with the query type
     */
    public RangeQueryParameters withQueryType(QueryType queryType) {
        return new RangeQueryParameters(queryType, theViewRange, theEditRange, theLimit);
    }

    /**
     * @param limit a limit
     * @return these parameters with the limit
     */
    public RangeQueryParameters withLimit(long limit) {
        return new RangeQueryParameters(theQueryType, theViewRange, theEditRange, limit);
    }

    /**
     * @param viewRange a view range
     * @return these parameters with the view range
     */
    public RangeQueryParameters withViewRange(Range viewRange) {
        return new RangeQueryParameters(theQueryType, viewRange, theEditRange, theLimit);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RangeQueryParameters)) {
            return false;
        }
        final RangeQueryParameters other = (RangeQueryParameters) obj;
        return theQueryType == other.theQueryType &&
            theViewRange.equals(other.theViewRange) &&
            theEditRange.equals(other.theEditRange) &&
            theLimit == other.theLimit;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theQueryType, theViewRange, theEditRange, theLimit);
    }

    @Override
    public String toString() {
        return "RangeQuery[" + theQueryType + ", view " + theViewRange + ", edits " + theEditRange +
            ", limit " + theLimit + "]";
    }
}
