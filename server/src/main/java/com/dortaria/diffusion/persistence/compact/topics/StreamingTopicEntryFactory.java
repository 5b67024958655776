/*
 * Builds the entry variant used for streaming persistence for each kind of topic. Value and time
 * series entries are each given metrics looked up by topic path and type. For time series topics,
 * the TIME_SERIES_RETAINED_RANGE property becomes a maximum event count and a maximum duration,
 * which the entry uses to choose which events to stream.
 */
package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsSource;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import net.jcip.annotations.NotThreadSafe;

/**
 * Factory to create topic entries which are suitable for streaming persistence
 */
@NotThreadSafe
public final class StreamingTopicEntryFactory
        extends TopicEntryFactory<StreamingTopicEntry> {

    /**
     * Queried once for each value or time series entry created, through metricsFor.
     */
    private final TopicMetricsSource metricsSource;

    /**
     * Creates a factory to create topic entries which are suitable for
     * streaming persistence
     *
     * @param timeSeriesRangeParser used to parse time series properties
     * @param topicTypeToDataType used to determine data types
     * @param metricsSource used to create topic metrics
     */
    public StreamingTopicEntryFactory(
            TimeSeriesRangeParser timeSeriesRangeParser,
            TopicTypeToDataType topicTypeToDataType,
            TopicMetricsSource metricsSource) {
        super(timeSeriesRangeParser, topicTypeToDataType);
        this.metricsSource = metricsSource;
    }

    @Override
    protected StreamingTopicEntry getStatelessTopicEntry(
            AddTopicRecord addRecord,
            InternalTopicSpecification<?> specification) {
        // Stateless entries are built without metrics, so they add nothing to persistence byte
        // counts.
        return new StatelessTopicEntry(addRecord, specification);
    }

    @Override
    protected StreamingTopicEntry getTimeSeriesTopicEntry(
            AddTopicRecord addRecord,
            InternalTopicSpecification<?> specification)
            throws PersistenceException {
        String retainedRange =
                specification.getProperties().get("TIME_SERIES_RETAINED_RANGE");
        long maxSize;
        long maxDuration;

        // An absent property takes the defaults below rather than failing.
        if (retainedRange != null) {
            try {
                TimeSeriesRangeParser.Range range = getTimeSeriesRangeParser().parse(retainedRange);
                maxSize = range.getLimit();
                maxDuration = range.getDuration();
            } catch (IllegalArgumentException e) {
                throw new PersistenceException(
                        "Invalid time series specification",
                        e);
            }
        } else {
            // Without a retained range, the last 10 events are kept with no time limit. The entry
            // treats the wrap of finalTimestamp minus Long.MAX_VALUE as having no lower bound.
            maxSize = 10;
            maxDuration = Long.MAX_VALUE;
        }

        return new StreamingTimeSeriesTopicEntry(
                metricsFor(addRecord, specification),
                addRecord,
                specification,
                maxSize,
                maxDuration);
    }

    /**
     * Keys the metrics by the add record's path and the specification's topic type.
     */
    private TopicMetrics metricsFor(
            AddTopicRecord addRecord,
            TopicSpecification specification) {
        return metricsSource.metricsFor(
                new PersistenceTopicInfo(
                        addRecord.getPath(),
                        specification.getType()));
    }

    @Override
    protected StreamingTopicEntry getValueTopicEntry(
            AddTopicRecord addRecord,
            InternalTopicSpecification<?> specification,
            DataType<?> dataType) {
        // The data type comes from the topic type in createTopicEntry and is passed through
        // unchanged.
        return new StreamingValueTopicEntry<>(
                metricsFor(addRecord, specification),
                addRecord,
                specification,
                dataType);
    }
}
