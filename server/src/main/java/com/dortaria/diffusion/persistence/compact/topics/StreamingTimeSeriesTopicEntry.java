/*
 * Compacts a time series topic in two passes over its update records while keeping a valid update
 * stream. prepareUpdate replays every record to count the non-duplicate events, note the final
 * timestamp and sequence, and sum the value sizes already stored when the log was compacted
 * before. applyUpdate then replays the same records from a fresh state and passes to the handler
 * only events that are among the last maxSize events and no older than maxDuration before the
 * final timestamp, first rewriting a leading delta as a full value. commitPersistenceBytes reports
 * retained minus starting bytes to the metrics.
 */
package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordHandler;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicKey;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.server.timeseries.query.TimeSeriesStorage.AppendResult;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import net.jcip.annotations.NotThreadSafe;

/**
 * A TopicEntry for a time series topic that should be compacted but also provide a valid update stream.
 */
@NotThreadSafe
final class StreamingTimeSeriesTopicEntry extends HasEventTopicEntry implements StreamingTopicEntry {
    /**
     * Whether to accept invalid (decreasing) timestamps.
     */
    private static final boolean ACCEPT_INVALID_TIMESTAMPS =
            ConfigurationUtils.getBooleanSystemProperty("diffusion.storage.timeseries.accept_invalid_timestamps");

    private final TopicMetrics metrics;
    private final long maxSize;
    private final long maxDuration;
    //Total updates, after duplicates have been stripped
    private int totalUpdates;
    //Current update number
    private int currentUpdates;
    // The timestamp of the final event.
    private long finalTimestamp;
    // Whether an update has been written yet.
    private boolean hasStreamedValue;
    /**
     * -1 means no event has been classified yet, so appendResult accepts the next event as
     * SUCCESS.
     */
    private long previousSequence = -1;
    /**
     * Sum of event value lengths seen by prepareUpdate when alreadyCompacted is true; retainedSize
     * is the matching sum for the events streamed by applyUpdate.
     */
    private long startingSize;
    private long retainedSize;

    /**
     * Constructor.
     */
    /* package */ StreamingTimeSeriesTopicEntry(TopicMetrics metrics,
            AddTopicRecord addRecord,
            InternalTopicSpecification<?> specification,
            long maxSize,
            long maxDuration) throws PersistenceException {
        super(addRecord, specification);
        this.metrics = metrics;
        this.maxSize = maxSize;
        this.maxDuration = maxDuration;
    }

    @Override
    public void prepareUpdate(UpdateTopicRecord updateRecord, int recordNumber, boolean alreadyCompacted)
            throws PersistenceException {
        Event<IBytes> previousEvent = event();

        applyUpdateInternal(updateRecord);

        Event<IBytes> latestEvent = event();

        final AppendResult result = appendResult(previousEvent, latestEvent);
        switch (result) {
            // The record has still changed the current event, which stays the base for the next
            // delta, but it is not counted.
            case DUPLICATE:
                return;
            case INVALID_TIMESTAMP:
            case SEQUENCE_GAP:
            case SUCCESS:
                // Events with an invalid timestamp are counted here as well, although applyUpdate
                // rejects them.
                if (alreadyCompacted) {
                    startingSize += currentSize();
                }
                ++totalUpdates;
                finalTimestamp = latestEvent.timestamp();
                previousSequence = latestEvent.sequence();
                break;
            default:
                throw new PersistenceException("Unexpected AppendResult");
        }
    }

    @Override
    public void applyUpdate(UpdateTopicRecord updateRecord, int recordNumber, PersistenceRecordHandler handler)
            throws PersistenceException {
        if (currentUpdates == 0) {
            // Clears the state left by prepareUpdate; otherwise previousSequence would hold the
            // last sequence and the first replayed event would classify as DUPLICATE.
            previousSequence = -1;
            reset();
            // Replay from an empty event can only start with a value; a delta here would fail in
            // applyUpdateInternal.
            assert updateRecord.getUpdateType() == UpdateTopicRecord.UpdateType.VALUE : updateRecord;
        }
        Event<IBytes> previousEvent = event();

        applyUpdateInternal(updateRecord);

        Event<IBytes> newEvent = event();

        final AppendResult result = appendResult(previousEvent, newEvent);
        switch (result) {
            case DUPLICATE:
                return;
            case INVALID_TIMESTAMP:
                throw new PersistenceException(
                        "Record [" + updateRecord + "] has invalid timestamp for time series topic ["
                                + getAddRecord() + "]");
            case SEQUENCE_GAP:
            case SUCCESS:
                if (isRetainedEvent()) {
                    streamUpdate(updateRecord, handler);
                    retainedSize += currentSize();
                }
                previousSequence = newEvent.sequence();
                ++currentUpdates;
                // Both passes must see the same records, so more non-duplicate events than
                // prepareUpdate counted aborts compaction.
                if (currentUpdates > totalUpdates) {
                    throw new PersistenceException(
                            "Record [" + updateRecord + "] is update " + currentUpdates + " of " + totalUpdates
                                    + " counted for time series topic [" + getAddRecord() + "]");
                }
                break;
            default:
                throw new PersistenceException("Unknown AppendResult");
        }
    }

    private void streamUpdate(UpdateTopicRecord updateRecord, PersistenceRecordHandler handler) {
        // Until something has been written, a delta cannot stand alone because the events before
        // it were dropped. So the current event is encoded as a full value with the origin of the
        // value it derives from. A value record, and every record after the first, passes through
        // re-keyed to this topic.
        if (!(hasStreamedValue || updateRecord.getUpdateType() == UpdateTopicRecord.UpdateType.VALUE)) {
            TopicKey topicKey = getAddRecord().getKey();
            handler.accept(
                    new UpdateTopicRecord(
                            valueOrigin(),
                            topicKey.getStoreId(),
                            topicKey.getTopicId(),
                            UpdateTopicRecord.UpdateType.VALUE,
                            IBYTES_EVENT_DATA_TYPE.toBytes(event())
                    ));
        } else {
            handler.accept(updateRecord.withTopicKey(getAddRecord().getKey()));
        }
        hasStreamedValue = true;
    }

    @Override
    public void markRemoved() {
        super.markRemoved();
        // After removal nothing counts as retained, so commitPersistenceBytes reports the negated
        // starting size.
        retainedSize = 0;
    }

    @Override
    public void commitPersistenceBytes() {
        metrics.addPersistenceBytes(retainedSize - startingSize);
    }

    /**
     * Determine how this new event would be stored.
     */
    private AppendResult appendResult(Event<IBytes> lastEvent, Event<IBytes> newEvent) {
        if (previousSequence == -1) {
            return AppendResult.SUCCESS;
        }
        long expectedSequence = previousSequence + 1;

        // Duplicates are checked before timestamps and timestamps before gaps: with previous
        // sequence 5, sequence 5 is DUPLICATE, 7 with an earlier timestamp is INVALID_TIMESTAMP,
        // and 7 otherwise is SEQUENCE_GAP. A last timestamp of zero or less skips the timestamp
        // check.
        if (newEvent.sequence() < expectedSequence) {
            return AppendResult.DUPLICATE;
        } else if (!ACCEPT_INVALID_TIMESTAMPS
                && lastEvent.timestamp() > 0
                && lastEvent.timestamp() > newEvent.timestamp()) {
            return AppendResult.INVALID_TIMESTAMP;
        } else if (newEvent.sequence() > expectedSequence) {
            return AppendResult.SEQUENCE_GAP;
        } else {
            return AppendResult.SUCCESS;
        }
    }

    private boolean isRetainedEvent() {
        // Count limit: with totalUpdates 10 and maxSize 3, events met while currentUpdates is 0 to
        // 6 leave more than 3 remaining and are dropped, so only the last 3 can be kept.
        if (totalUpdates - currentUpdates > maxSize) {
            return false;
        } else {
            // Time limit: with finalTimestamp 1000 and maxDuration 300 the bound is 700, so an
            // event at 699 is dropped. If r exceeds finalTimestamp, as when the subtraction wraps
            // past Long.MIN_VALUE, no lower bound applies.
            long r = finalTimestamp - maxDuration;
            long minTimestamp = r > finalTimestamp ? Long.MIN_VALUE : r;
            return event().timestamp() >= minTimestamp;
        }
    }

    /**
     * Counts only the bytes of the event value, or 0 when there is no event.
     */
    private int currentSize() {
        final Event<IBytes> event = event();
        if (event == null) {
            return 0;
        } else {
            return event.value().length();
        }
    }
}
