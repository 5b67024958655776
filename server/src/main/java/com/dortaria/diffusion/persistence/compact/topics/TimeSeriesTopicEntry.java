/*
 * Keeps a time series topic in memory. Each update is folded into the current event and appended
 * to a TimeSeriesStorage, and accepted update records are kept in a deque that follows the
 * storage's retained events. addValueTo replays those records so that restoring them rebuilds the
 * retained events; if the first record is a delta, it is rewritten as a full VALUE. query reads
 * the storage through the topic's value data type. markRemoved drops both the storage and the
 * deque.
 */
package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.internal.BytesDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordHandler;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicKey;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.server.timeseries.query.TimeSeriesStorage;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class TimeSeriesTopicEntry
        extends HasEventTopicEntry
        implements InMemoryTopicEntry {

    /**
     * Serializes an event with a raw bytes value, used to build the replacement VALUE record.
     */
    private static final TimeSeriesEventDataType<IBytes> IBYTES_EVENT_DATA_TYPE =
            new TimeSeriesEventDataType<>("event data type", BytesDataType.INSTANCE);

    private TimeSeriesStorage timeSeriesStorage;
    /**
     * Oldest first. After each accepted append it holds no more records than the storage has
     * events, so it mirrors the newest stored events.
     */
    private Deque<UpdateTopicRecord> records = new ArrayDeque<>();


    TimeSeriesTopicEntry(
            AddTopicRecord addRecord,
            InternalTopicSpecification<?> specification,
            TimeSeriesStorage timeSeriesStorage) {
        super(addRecord, specification);
        this.timeSeriesStorage = timeSeriesStorage;
    }

    @Override
    public void markRemoved() {
        super.markRemoved();
        records = null;
        timeSeriesStorage = null;
    }

    @Override
    public void applyUpdate(UpdateTopicRecord record) throws PersistenceException {
        applyUpdateInternal(record);
        // Only SUCCESS and SEQUENCE_GAP keep the record. DUPLICATE is ignored, and any other
        // result, such as an invalid timestamp, throws.
        switch (timeSeriesStorage.append(event())) {
            case SUCCESS:
            case SEQUENCE_GAP:
                // Trimming to one below the stored count leaves room for the new record. For
                // example, with 3 stored events the deque is cut to 2 and then grows to 3.
                // Math.max stops an empty storage from giving -1.
                trimRecords(Math.max(0, timeSeriesStorage.storedEvents() - 1));
                records.add(record);
                break;
            case DUPLICATE:
                break;
            default:
                throw new PersistenceException(
                        "Record [" + record +
                        "] has invalid timestamp for time series topic [" +
                        getAddRecord() +
                        "]");
        }
    }

    private void trimRecords(int maximumSize) {
        while (records.size() > maximumSize) {
            records.removeFirst();
        }
    }

    @Override
    public void addValueTo(PersistenceRecordHandler result)
            throws PersistenceException {
        // The storage may drop leading events here, so the deque is trimmed again to the new count
        // before anything is written.
        Optional<TimeSeries.Event<IBytes>> firstEvent =
                timeSeriesStorage.trimToFirstNonOrphanedEvent();
        if (firstEvent.isPresent()) {
            // Now we are able to persist only up to `timeSeriesStorage.storedEvents()` records
            trimRecords(timeSeriesStorage.storedEvents());

            // Create a record for the first event, which should be a VALUE
            TopicKey topicKey = getAddRecord().getKey();
            // A leading delta cannot be replayed without its base. It is replaced by a VALUE built
            // from the first stored event, using this entry's value origin.
            if (records.peekFirst().getUpdateType() != UpdateTopicRecord.UpdateType.VALUE) {
                // We need to write a VALUE
                records.removeFirst();
                records.addFirst(new UpdateTopicRecord(
                    valueOrigin(),
                    topicKey.getStoreId(),
                    topicKey.getTopicId(),
                    UpdateTopicRecord.UpdateType.VALUE,
                    IBYTES_EVENT_DATA_TYPE.toBytes(firstEvent.get())));
            }

            for (UpdateTopicRecord record : records) {
                // Each record is re-keyed to the current add record's key before it is written.
                result.accept(record.withTopicKey(topicKey));
            }
        }
    }

    public RangeQueryResult query(RangeQueryParameters parameters) {
        DataType<?> valueDataType =
                getSpecification().getTimeSeriesValueDataType();
        // Values are decoded with the specification's time series value data type, not as raw
        // bytes.
        return timeSeriesStorage.view(valueDataType).query(parameters);
    }
}
