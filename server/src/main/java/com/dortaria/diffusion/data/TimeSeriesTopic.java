package com.dortaria.diffusion.data;

import com.dortaria.diffusion.client.features.TimeSeries.EventMetadata;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;

import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * A time series topic: its value is a series of events.
 */
public interface TimeSeriesTopic extends UniversalTopic, TimeSeriesQueryable {

    /**
     * @return the data type of the event values
     */
    DataType<?> getValueDataType();

    /**
     * @return the serialised form of every stored event, oldest first
     */
    Stream<IBytes> allEvents();

    /**
     * Appends an event stamped with the current time.
     *
     * @param principal the author
     * @param expectedDataType the data type of the value, which must match the topic's
     * @param value the serialised value
     * @return completes with the metadata of the new event
     */
    CompletionStage<EventMetadata> append(String principal, DataType<?> expectedDataType, IBytes value);

    /**
     * Appends an event with a given timestamp.
     *
     * @param principal the author
     * @param expectedDataType the data type of the value, which must match the topic's
     * @param value the serialised value
     * @param timestamp the timestamp in milliseconds since the epoch
     * @return completes with the metadata of the new event
     */
    CompletionStage<EventMetadata> append(
        String principal,
        DataType<?> expectedDataType,
        IBytes value,
        long timestamp);

    /**
     * Edits an event.
     *
     * @param principal the author of the edit
     * @param expectedDataType the data type of the value, which must match the topic's
     * @param value the serialised new value
     * @param originalSequence the sequence of the original event
     * @param authorisation checks that the principal may edit the original event; it throws if not
     * @return completes with the metadata of the edit event
     */
    CompletionStage<EventMetadata> edit(
        String principal,
        DataType<?> expectedDataType,
        IBytes value,
        long originalSequence,
        Consumer<EventMetadata> authorisation);
}
