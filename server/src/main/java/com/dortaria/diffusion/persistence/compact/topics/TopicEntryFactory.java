package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import net.jcip.annotations.NotThreadSafe;

/**
 * Factory to create topic entries.
 */
@NotThreadSafe
public abstract class TopicEntryFactory<T extends TopicEntry> {

    private final TimeSeriesRangeParser timeSeriesRangeParser;
    private final TopicTypeToDataType topicTypeToDataType;

    /**
     * Constructor.
     *
     * @param timeSeriesRangeParser the parser for retained time series history
     *        queue size
     * @param topicTypeToDataType the source of data types associated with topic
     *        types
     */
    TopicEntryFactory(
            TimeSeriesRangeParser timeSeriesRangeParser,
            TopicTypeToDataType topicTypeToDataType) {
        this.timeSeriesRangeParser = timeSeriesRangeParser;
        this.topicTypeToDataType = topicTypeToDataType;
    }

    /**
     * Create a new topic entry from the given {@link AddTopicRecord}.
     *
     * @param addRecord the record for this topic.
     * @param specification the specification of this topic
     * @return the new topic entry
     * @throws PersistenceException if the topic can not be created
     */
    public T createTopicEntry(
            AddTopicRecord addRecord,
            InternalTopicSpecification<?> specification)
            throws PersistenceException {

        // TIME_SERIES goes to its own entry type, and any type not listed is rejected.
        TopicType topicType = specification.getType();

        switch (topicType) {
            case JSON:
            case STRING:
            case DOUBLE:
            case BINARY:
            case RECORD_V2:
            case INT64:
                // Boolean.parseBoolean is true only for "true", ignoring case. A missing property
                // gives false, so the value is retained.
                if (Boolean.parseBoolean(
                        specification
                            .getProperties()
                            .get("DONT_RETAIN_VALUE"))) {
                    return getStatelessTopicEntry(addRecord, specification);
                } else {
                    // The data type is only needed for entries that keep a value, where deltas are
                    // applied.
                    DataType<?> dataType =
                            topicTypeToDataType.get(topicType);
                    return getValueTopicEntry(addRecord, specification, dataType);
                }
            case TIME_SERIES:
                return getTimeSeriesTopicEntry(addRecord, specification);
            default:
                // Creation fails for topic types with no entry support, instead of returning null.
                throw new PersistenceException(
                        "Unsupported topic type " + topicType);
        }
    }

    /**
     * Create a stateless topic entry
     *
     * @param addRecord the record for this topic
     * @param specification the specification of this topic
     *
     * @return the topic entry
     */
    protected abstract T getStatelessTopicEntry(
            AddTopicRecord addRecord,
            InternalTopicSpecification<?> specification);

    /**
     * Create a topic entry for a time series topic
     *
     * @param addRecord the record for this topic
     * @param specification the specification of this topic
     *
     * @return the topic entry
     */
    protected abstract T getTimeSeriesTopicEntry(
            AddTopicRecord addRecord,
            InternalTopicSpecification<?> specification)
            throws PersistenceException;

    /**
     * Create a non-time series, value topic entry
     *
     * @param addRecord the record for this topic
     * @param specification the specification of this topic
     * @param dataType the data type for this topic
     *
     * @return the topic entry
     */
    protected abstract T getValueTopicEntry(
            AddTopicRecord addRecord,
            InternalTopicSpecification<?> specification,
            DataType<?> dataType);

    /**
     * @return the {@link TimeSeriesRangeParser}
     */
    protected final TimeSeriesRangeParser getTimeSeriesRangeParser() {
        // Subclasses use this to parse the retained range property. The data type mapping is used
        // only by createTopicEntry.
        return timeSeriesRangeParser;
    }
}
