/*
 * Supplies the in-memory entry types to the shared factory base. Stateless topics get an entry
 * with no value, and value topics get an entry that keeps their data type. Time series topics get
 * an entry backed by its own storage, whose retention is read from the topic specification.
 * Parsing uses the range parser held by the base class.
 */
package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.server.timeseries.query.TimeSeriesStorage;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * Factory for creating {@code InMemoryTopicEntry} objects,
 * which hold the topic properties as records are written.
 *
 * @see InMemoryTopicEntry
 */
@NotThreadSafe
public final class InMemoryTopicEntryFactory extends TopicEntryFactory<InMemoryTopicEntry> {

    /**
     * Create a factory.
     *
     * @param timeSeriesRangeParser time series range parser
     * @param topicTypeToDataType   topic type to data type map
     */
    public InMemoryTopicEntryFactory(
        TimeSeriesRangeParser timeSeriesRangeParser,
        TopicTypeToDataType topicTypeToDataType) {
        super(timeSeriesRangeParser, topicTypeToDataType);
    }

    @Override
    public InMemoryTopicEntry getStatelessTopicEntry(
        AddTopicRecord addRecord,
        InternalTopicSpecification<?> specification) {
        return new StatelessTopicEntry(addRecord, specification);
    }

    @Override
    public InMemoryTopicEntry getTimeSeriesTopicEntry(
        AddTopicRecord addRecord,
        InternalTopicSpecification<?> specification) throws PersistenceException {
        // Each time series entry gets fresh storage built from its own specification, so entries
        // never share retained events.
        return new TimeSeriesTopicEntry(addRecord, specification, createTimeSeriesStorage(specification));
    }

    @Override
    public InMemoryTopicEntry getValueTopicEntry(
        AddTopicRecord addRecord,
        InternalTopicSpecification<?> specification,
        DataType<?> dataType) {
        return new ValueTopicEntry<>(addRecord, specification, dataType);
    }

    /**
     * Retention defaults to 10 events with no time limit when the specification has no
     * TIME_SERIES_RETAINED_RANGE property. When the property is present, both the count and the
     * duration are replaced by the parsed range's limit and duration.
     */
    private TimeSeriesStorage createTimeSeriesStorage(InternalTopicSpecification<?> specification)
        throws PersistenceException {

        long count = 10;
        long duration = Long.MAX_VALUE;

        final Map<String, String> topicSpecificationProperties = specification.getProperties();
        final String timeSeriesRange = topicSpecificationProperties.get("TIME_SERIES_RETAINED_RANGE");
        if (timeSeriesRange != null) {
            final TimeSeriesRangeParser.Range range;
            // A range the parser rejects with IllegalArgumentException is rethrown as a checked
            // PersistenceException, with the bad text in the message and the original exception as
            // the cause. The time series entry is then not created.
            try {
                range = getTimeSeriesRangeParser().parse(timeSeriesRange);
            }
            catch (IllegalArgumentException e) {
                // Throw a persistence exception that is wrapping this runtime exception
                throw new PersistenceException("Invalid times series topic range " + timeSeriesRange, e);
            }
            count = range.getLimit();
            duration = range.getDuration();
        }

        return TimeSeriesStorage.create(count, duration);
    }
}
