package com.dortaria.diffusion.server.timeseries.query;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;

import java.util.Optional;

/**
 * Backing storage for a time series.
 */
public interface TimeSeriesStorage {

    /**
     * Name of the system property controlling whether invalid timestamps are accepted.
     */
    String ACCEPT_INVALID_TIMESTAMPS_PROPERTY = "diffusion.storage.timeseries.accept_invalid_timestamps";


    /**
     * A maximum size of 0 gives a storage that holds nothing. Any other size builds an array
     * storage with both limits.
     */
    static TimeSeriesStorage create(long maxSize, long maxDuration) {
        return maxSize == 0 ? new EmptyTimeSeriesStorage() : new TimeSeriesArray(maxSize, maxDuration);
    }

    long nextSequenceNumber();

    /**
     * Append an event, reporting the outcome.
     */
    AppendResult append(TimeSeries.Event<IBytes> newEvent);

    /**
     * @param sequence the global sequence number
     * @return the metadata of the original event for the given sequence
     */
    TimeSeries.EventMetadata getOriginalEventMetadata(long sequence);

    TimeSeriesQueryable view(DataType<?> valueDataType);

    int storedEvents();

    long storedBytes();

    int latestEventBytes();

    enum AppendResult {

        SUCCESS,
        DUPLICATE,
        SEQUENCE_GAP,
        /**
         * The TimeSeries is currently only accepting
         * events between a constrained range of epoch time.
         */
        INVALID_TIMESTAMP;
    }

    /**
     * Storages that do not override this report themselves as empty.
     */
    default String diagnosticSummary() {
        return "empty";
    }

    /**
     * Lets a caller test for a repeated sequence before appending, instead of getting DUPLICATE
     * from append.
     */
    boolean isDuplicateSequence(long sequence);

    Optional<TimeSeries.Event<IBytes>> trimToFirstNonOrphanedEvent();

    TimeSeriesStorage copyWith(long desiredMaxBytes, long desiredMaxAge);

    /**
     * Remove the given number of elements from the tail.
     */
    void dropTail(long count);

    /**
     * @param timestamp the timestamp to check
     * @return {@code true} iff the {@link TimeSeries} would refuse to add an
     * additional event with the given timestamp.
     */
    boolean isInvalidTimestamp(final long timestamp);
}
