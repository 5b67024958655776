package com.dortaria.diffusion.server.timeseries.query;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;

import java.util.Collections;
import java.util.Optional;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Empty store for a Time Series.
 * <p>
 * All appended events push up the next sequence number.
 */
@ThreadSafe
final class EmptyTimeSeriesStorage implements TimeSeriesStorage {
    @GuardedBy("this")
    private long nextSequenceNumber;

    EmptyTimeSeriesStorage() {
        // Starting from -1 makes the first expected sequence number 0.
        this(-1L);
    }

    EmptyTimeSeriesStorage(long lastSequence) {
        // For example, a last sequence of 41 makes the next expected sequence 42.
        nextSequenceNumber = lastSequence + 1;
    }

    @Override
    public synchronized long nextSequenceNumber() {
        return nextSequenceNumber;
    }

    @Override
    public synchronized AppendResult append(TimeSeries.Event<IBytes> event) {
        // The event's content is ignored, but the counter still advances, so later callers see a
        // continuous sequence.
        nextSequenceNumber++;
        return AppendResult.SUCCESS;
    }

    @Override
    public TimeSeries.EventMetadata getOriginalEventMetadata(long sequence) {
        return null;
    }

    @Override
    public TimeSeriesQueryable view(DataType<?> valueDataType) {
        // Every query, whatever its parameters, gets an empty event list for the requested data
        // type.
        return parameters -> new RangeQueryResult(valueDataType, 0L, Collections.emptyList());
    }

    @Override
    public int storedEvents() {
        return 0;
    }

    @Override
    public long storedBytes() {
        return 0;
    }

    @Override
    public boolean isInvalidTimestamp(long timestamp) {
        return false;
    }

    @Override
    public boolean isDuplicateSequence(long sequence) {
        return false;
    }

    @Override
    public Optional<TimeSeries.Event<IBytes>> trimToFirstNonOrphanedEvent() {
        return Optional.empty();
    }

    @Override
    public int latestEventBytes() {
        return 0;
    }

    @Override
    public synchronized TimeSeriesStorage copyWith(long maxSize, long maxDuration) {
        // This passes next minus one because the constructor adds one back, so the copy keeps the
        // same next sequence. The size and duration limits do not matter because nothing is
        // stored.
        return new EmptyTimeSeriesStorage(nextSequenceNumber - 1);
    }

    @Override
    public void dropTail(long sequence) {
    }
}
