package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordHandler;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicKey;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.server.timeseries.query.TimeSeriesStorage;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import net.jcip.annotations.NotThreadSafe;

/**
 * Works in two passes over the same update records. prepareUpdate counts the appended events and
 * notes the final timestamp. applyUpdate then replays the records from an empty value and streams
 * only the ones that fall inside the retained size and duration.
 */
@NotThreadSafe
final class StreamingTimeSeriesTopicEntry
        extends HasEventTopicEntry
        implements StreamingTopicEntry {

    private final TopicMetrics metrics;

    private final long maxSize;
    private final long maxDuration;
    /**
     * -1 means no update has been prepared yet. applyUpdate ignores record numbers below this
     * value.
     */
    private int firstUpdateRecordNumber = -1;
    private int totalUpdates;
    private int currentUpdates;
    private long finalTimestamp;
    private boolean hasStreamedValue;
    /**
     * -1 means no sequence has been seen yet, so appendResult treats the next event as SUCCESS.
     */
    private long previousSequence = -1;
    /**
     * Flag to allow time series with invalid timestamps to be accepted.
     */
    private static final boolean ACCEPT_INVALID_TIMESTAMPS =
            Boolean.getBoolean("diffusion.storage.timeseries.accept_invalid_timestamps");

    StreamingTimeSeriesTopicEntry(
            TopicMetrics metrics,
            AddTopicRecord addRecord,
            InternalTopicSpecification<?> specification,
            long maxSize,
            long maxDuration) {
        super(addRecord, specification);
        this.metrics = metrics;
        this.maxSize = maxSize;
        this.maxDuration = maxDuration;
    }

    /**
     * {@inheritDoc}
     * <p>
     * The record number of the first prepared update is remembered.
     */
    @Override
    public void prepareUpdate(
            UpdateTopicRecord record,
            int recordNumber)
            throws PersistenceException {
        if (firstUpdateRecordNumber == -1) {
            firstUpdateRecordNumber = recordNumber;
        }

        TimeSeries.Event<IBytes> previousEvent = event();
        int oldSize = currentSize();
        applyUpdateInternal(record);
        // The value can shrink, so this size delta may be negative.
        metrics.addPersistenceBytes(currentSize() - oldSize);
        TimeSeries.Event<IBytes> latestEvent = event();

        // The prepare pass counts gaps and out-of-order timestamps as well as clean appends. Only
        // DUPLICATE is left out of totalUpdates. The replay pass counts the same cases, except
        // INVALID_TIMESTAMP, which throws there.
        switch (appendResult(previousEvent, latestEvent)) {
            case SEQUENCE_GAP:
                //noinspection fallthrough
            case SUCCESS:
                // Count that we're applying a successful append
                //noinspection fallthrough
            case INVALID_TIMESTAMP:
                totalUpdates += 1;
                finalTimestamp = latestEvent.timestamp();
                previousSequence = latestEvent.sequence();
                break;
            case DUPLICATE:
                // This update is already in this value
                break;
            default:
                throw new PersistenceException("Unexpected AppendResult");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void applyUpdate(
            UpdateTopicRecord record,
            int recordNumber,
            PersistenceRecordHandler handler)
            throws PersistenceException {
        // Skip records before the first prepared update, and any records after all the counted
        // updates have been replayed.
        if (recordNumber < firstUpdateRecordNumber
                || currentUpdates == totalUpdates) {
            // The update should be ignored
            return;
        }

        int oldSize = currentSize();

        // At the start of the replay, drop the value and sequence left over from the prepare pass.
        // This makes the first replayed event a SUCCESS.
        if (currentUpdates == 0) {
            previousSequence = -1;
            reset();
        }
        TimeSeries.Event<IBytes> previousEvent = event();
        applyUpdateInternal(record);
        TimeSeries.Event<IBytes> newEvent = event();

        switch (appendResult(previousEvent, newEvent)) {
            case SEQUENCE_GAP:
                //noinspection fallthrough
            case SUCCESS:
                // If this update should be retained then stream it
                if (isRetainedEvent()) {
                    streamUpdate(record, handler);
                }
                previousSequence = newEvent.sequence();

                currentUpdates += 1;
                // After the last counted update the value is cleared. The metrics update below
                // then removes its bytes.
                if (currentUpdates == totalUpdates) {
                    // Time to reset the value
                    reset();
                }
                break;
            case DUPLICATE:
                // This update is already in this value
                break;
            case INVALID_TIMESTAMP:
                throw new PersistenceException("Record [" + record
                        + "] has invalid timestamp for time series topic ["
                        + getAddRecord() + "]");
            default:
                throw new PersistenceException("Unknown AppendResult");
        }

        // This runs after any reset, so the final update gives back the whole size of the value.
        metrics.addPersistenceBytes(currentSize() - oldSize);
    }

    /**
     * The first streamed update should be a `VALUE`. If it is not, a `VALUE`
     * built from the current event is sent instead. Otherwise the record
     * itself is sent.
     *
     * @param record the record
     * @param handler the stream
     * @throws PersistenceException a problem streaming the update
     */
    private void streamUpdate(
            UpdateTopicRecord record,
            PersistenceRecordHandler handler)
            throws PersistenceException {
        // Earlier events may have been dropped, which would leave a delta with no base. So the
        // first record streamed must be a VALUE, built here from the current event when the record
        // is not one.
        if (!hasStreamedValue
                && record.getUpdateType() != UpdateTopicRecord.UpdateType.VALUE) {
            // This is not a value
            TopicKey topicKey = getAddRecord().getKey();
            handler.accept(
                    new UpdateTopicRecord(
                            valueOrigin(),
                            topicKey.getStoreId(),
                            topicKey.getTopicId(),
                            UpdateTopicRecord.UpdateType.VALUE,
                            IBYTES_EVENT_DATA_TYPE.toBytes(event())));
        } else {
            handler.accept(record.withTopicKey(getAddRecord().getKey()));
        }
        hasStreamedValue = true;
    }

    @Override
    public void markRemoved() {
        // Give back the bytes counted for this entry before the parent clears the state.
        metrics.addPersistenceBytes(-currentSize());
        super.markRemoved();
    }

    /**
     * Calculate the result of appending a new event. This checks whether the
     * update is a duplicate, has an invalid timestamp or introduces a gap.
     *
     * @param lastEvent the last event
     * @param newEvent the event to append
     * @return the append result
     */
    private TimeSeriesStorage.AppendResult appendResult(
            TimeSeries.Event<IBytes> lastEvent,
            TimeSeries.Event<IBytes> newEvent) {
        // The first event after a reset is always accepted.
        if (previousSequence == -1) {
            return TimeSeriesStorage.AppendResult.SUCCESS;
        }

        long expectedSequence = previousSequence + 1;
        // The duplicate check comes before the timestamp check. With previousSequence 5, sequence
        // 5 is DUPLICATE, 6 is SUCCESS and 7 is SEQUENCE_GAP.
        if (newEvent.sequence() < expectedSequence) {
            return TimeSeriesStorage.AppendResult.DUPLICATE;
        } else if (ACCEPT_INVALID_TIMESTAMPS ||
                // timestamps are only compared when the last one is positive
                 lastEvent.timestamp() <= 0 ||
                lastEvent.timestamp() <= newEvent.timestamp()) {
            if (newEvent.sequence() > expectedSequence) {
                return TimeSeriesStorage.AppendResult.SEQUENCE_GAP;
            }
            return TimeSeriesStorage.AppendResult.SUCCESS;
        } else {
            return TimeSeriesStorage.AppendResult.INVALID_TIMESTAMP;
        }
    }

    /**
     * This event should be delivered to clients when saving the final value for
     * the topic.
     *
     * @return {@code true} if the event should be retained
     */
    private boolean isRetainedEvent() {
        // Keep only the last maxSize counted updates. With totalUpdates 15 and maxSize 10, calls
        // made while currentUpdates is 0 to 4 are dropped, and updates 6 to 15 are kept.
        if (totalUpdates - currentUpdates > maxSize) {
            return false;
        }
        // With finalTimestamp 1000 and maxDuration 300, events from timestamp 700 onwards are
        // kept.
        long r = finalTimestamp - maxDuration;

        // If the subtraction wraps, for example finalTimestamp -2 with maxDuration Long.MAX_VALUE,
        // r ends up above finalTimestamp. In that case no lower bound on the timestamp is applied.
        long minTimestamp = r > finalTimestamp ? Long.MIN_VALUE : r;

        return event().timestamp() >= minTimestamp;
    }

    /**
     * @return the current size, 0 if there isn't any value
     */
    private int currentSize() {
        TimeSeries.Event<IBytes> event = event();
        if (event == null) {
            return 0;
        }
        return event.value().length();
    }
}
