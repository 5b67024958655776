/*
 * Creates compacters that all use CompactionTopics but differ in the topic entry factory passed to
 * it. Entries of an in-memory compacter are built from the range parser and type mapping only.
 * Entries of a streaming compacter also get the metrics source, and that compacter is given the
 * handler for compacted records. Each call builds a new CompactionTopics and entry factory, so two
 * compacters share no compaction state, only the three collaborators held here.
 */
package com.dortaria.diffusion.persistence.compact;

import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.persistence.PersistenceCompacter;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.persistence.PersistenceRecordHandler;
import com.dortaria.diffusion.persistence.StreamingPersistenceCompacter;
import com.dortaria.diffusion.persistence.compact.topics.InMemoryTopicEntryFactory;
import com.dortaria.diffusion.persistence.compact.topics.StreamingTopicEntryFactory;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsSource;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser;

import net.jcip.annotations.Immutable;

/**
 * Creates compacters over the topic entries of the compact package.
 */
@Immutable
public final class PersistenceCompacterFactoryImpl implements PersistenceCompacterFactory {

    private final TimeSeriesRangeParser timeSeriesRangeParser;
    private final TopicTypeToDataType topicTypeToDataType;
    private final TopicMetricsSource metricsSource;

    /**
     * Constructor.
     *
     * @param timeSeriesRangeParser parses time series range properties
     * @param topicTypeToDataType gives the data type of each topic type
     * @param metricsSource creates topic metrics
     */
    public PersistenceCompacterFactoryImpl(
        TimeSeriesRangeParser timeSeriesRangeParser,
        TopicTypeToDataType topicTypeToDataType,
        TopicMetricsSource metricsSource) {
        this.timeSeriesRangeParser = timeSeriesRangeParser;
        this.topicTypeToDataType = topicTypeToDataType;
        this.metricsSource = metricsSource;
    }

    @Override
    public PersistenceCompacter newCompacter() {
        // Unlike the streaming case, no metrics source or record handler is passed here.
        return new PersistenceCompacterImpl(
            new CompactionTopics<>(new InMemoryTopicEntryFactory(timeSeriesRangeParser, topicTypeToDataType)));
    }

    @Override
    public StreamingPersistenceCompacter newStreamingCompacter(PersistenceRecordHandler handler) {
        // The handler goes to the compacter itself, not to the entry factory.
        return new StreamingPersistenceCompacterImpl(
            new CompactionTopics<>(
                new StreamingTopicEntryFactory(timeSeriesRangeParser, topicTypeToDataType, metricsSource)),
            handler);
    }
}
