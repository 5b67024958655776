package com.dortaria.diffusion.server.timeseries.query;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;

import java.util.Optional;

/**
 * Time Series storage.
 *
 */
public interface TimeSeriesStorage {

    /**
     * The result of calling {@link #append(TimeSeries.Event)}.
     *
     */
    enum AppendResult {
        /** Appended normally. */
        SUCCESS,
        /**
         * The event was not appended because a newer event was already present.
         */
        DUPLICATE,
        /** The event was appended but there was a gap in the sequencing. */
        SEQUENCE_GAP,
        /**
         * The event was not appended because its timestamp is earlier than
         * the timestamp of the latest event.
         */
        INVALID_TIMESTAMP
    }

    /**
     * Create an instance of {@link TimeSeriesStorage} suitable for storage of
     * a Time Series stream.
     *
     * @param maxSize Maximum number of events retained in the time series.
     * @param maxDuration Maximum timestamp difference for events to be
     *      retained.
     * @return a new storage instance
     */
    static TimeSeriesStorage create(long maxSize, long maxDuration) {
        // A maxSize of zero gets storage that holds no events. Any other maxSize gets array
        // storage, which grows its arrays in powers of two as events arrive, up to the capacity
        // that holds maxSize. copyWith on the array storage also switches to empty storage when
        // the new size is zero, keeping the sequence numbering.
        return
            (maxSize == 0) ?
                new EmptyTimeSeriesStorage()
                :
                new TimeSeriesArray(maxSize, maxDuration);
    }

    /**
     * @return the next event sequence number.
     */
    long nextSequenceNumber();

    /**
     * Whether the given sequence is at or before the last sequence number
     * in the stream.
     *
     * @param sequence event sequence.
     */
    boolean isDuplicateSequence(long sequence);

    /**
     * Add a new event to the stream.
     *
     * @param event the new event
     * @return the result of the insert
     */
    AppendResult append(TimeSeries.Event<IBytes> event);

    /**
     * @param sequence the sequence number of the requested event
     * @return Event metadata for the specified sequence number
     */
    TimeSeries.EventMetadata getOriginalEventMetadata(long sequence);

    /**
     * @param valueDataType The data type of the value column
     * @return the current stream and its state as a relation
     */
    TimeSeriesQueryable view(DataType<?> valueDataType);

    /**
     * @return the number of events stored
     */
    int storedEvents();

    /**
     * @return the number of bytes used to store event values
     */
    long storedBytes();

    /**
     * @return the value length (in bytes) of the latest event
     */
    int latestEventBytes();

    /**
     * If the given timestamp is less than the latest timestamp added to
     * the stream.
     *
     * @param timestamp the timestamp to check
     */
    boolean isInvalidTimestamp(long timestamp);

    /**
     * Trims the storage so that the earliest event is not orphaned.
     * If the first event (by sequence) had an original event earlier in the
     * sequence, it is removed. The method repeats until the earliest event has
     * no earlier original event.
     *
     * @return the earliest non-orphaned event remaining in the storage
     */
    Optional<TimeSeries.Event<IBytes>> trimToFirstNonOrphanedEvent();

    /**
     * Takes the current storage instance and returns a copy with different
     * size and duration limits.
     *
     * @param newMaxSize the new maximum size
     * @param newMaxDuration the new maximum duration
     * @return the new storage instance (not guaranteed to be a different
     *     instance)
     */
    TimeSeriesStorage copyWith(long newMaxSize, long newMaxDuration);
}
