package com.dortaria.diffusion.data;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSource;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSourceImpl;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

/**
 * Defines the load messages for a time series topic. This handles generating
 * either deltas or values for messages depending on the configuration.
 *
 */
@NotThreadSafe
@MultiplexerOnly
final class TimeSeriesTopicLoadMessages implements TopicLoadMessages {

    /**
     * Time series with more events than this, default 100, have their entire-range messages
     * rebuilt on every request rather than cached. The value can be set with the
     * diffusion.timeseries.large_event_range system property.
     */
    private static final int LARGE_EVENT_RANGE_THRESHOLD =
        Integer.getInteger("diffusion.timeseries.large_event_range", 100);

    /**
     * Convert events into topic value messages.
     */
    private final boolean publishValuesOnly;

    /**
     * Deferred generation of the subscription range messages. This is the
     * query specified by the subscription topic specification.
     */
    private Supplier<List<TopicMessageSource>> lazySubscriptionRangeMessages;

    /**
     * Deferred generation of the entire range of messages. This is all
     * events in the series. Used when an entire history is requested.
     */
    private Supplier<List<TopicMessageSource>> lazyEntireRangeMessages;

    /**
     * Deferred generation of the latest value message.
     */
    private Supplier<TopicMessageSource> lazyValueMessage;

    /**
     * Constructor.
     *
     * @param publishValuesOnly - if true then every message is a value message
     * @param view - the series
     * @param subscriptionRange - the range subscribed to
     * @param mt - topic
     * @param value - the current topic value
     */
    TimeSeriesTopicLoadMessages(
        boolean publishValuesOnly,
        TimeSeriesQueryable view,
        RangeQueryParameters subscriptionRange,
        MessageMultiplexerTopic mt,
        IBytes value) {

        this.publishValuesOnly = publishValuesOnly;

        // On first use the supplier replaces itself with one that returns the computed list, so
        // the query runs once. This self-replacement is only sound because the class is used on a
        // single multiplexer thread.
        lazySubscriptionRangeMessages = () -> {
            List<TopicMessageSource> messages =
                messagesFor(mt, view.query(subscriptionRange).events());
            lazySubscriptionRangeMessages = () -> messages;
            return messages;
        };

        lazyEntireRangeMessages = () -> {
            List<TimeSeries.Event<IBytes>> events =
                view.query(RangeQueryParameters.ENTIRE_RANGE).events();
            // A large history is never cached, so the query runs again on each ALL_MESSAGES
            // request. It always yields plain value messages, even when publishValuesOnly is
            // false.
            if (events.size() > LARGE_EVENT_RANGE_THRESHOLD) {
                // We don't want to cache these messages if there are a large
                // number
                return valueMessages(mt, events);
            }
            List<TopicMessageSource> messages = messagesFor(mt, events);
            lazyEntireRangeMessages = () -> messages;
            return messages;
        };

        // The value was captured at construction, so this message reflects the topic value at that
        // time and not later updates.
        lazyValueMessage = () -> {
            TopicMessageSource m =
                TopicMessageSourceImpl.createValueMessageSource(mt, value);
            lazyValueMessage = () -> m;
            return m;
        };
    }

    /**
     * Generate the messages depending on configuration and state.
     *
     * @param mt - topic
     * @param events - to consider
     *
     * @return messages
     */
    private List<TopicMessageSource> messagesFor(
        MessageMultiplexerTopic mt,
        List<TimeSeries.Event<IBytes>> events) {
        // In values-only mode an empty event list gives an empty list, not the latest value.
        if (publishValuesOnly) {
            return valueMessages(mt, events);
        }
        // This check must come first because valueAndDeltaMessages reads element 0 and needs at
        // least one event.
        if (events.isEmpty()) {
            // Send the latest value
            return Collections.singletonList(latestValue());
        }
        return valueAndDeltaMessages(mt, events);
    }

    /**
     * @param mt - topic
     * @param events - events to convert
     *
     * @return value messages
     */
    private static List<TopicMessageSource> valueMessages(
        MessageMultiplexerTopic mt,
        List<TimeSeries.Event<IBytes>> events) {
        return events.stream()
            .map(v -> newEventValueMessage(mt, v))
            .collect(Collectors.toList());
    }

    /**
     * Generate a value message followed by the deltas for the following
     * events.
     *
     * @param mt - topic
     * @param events - to convert
     *
     * @return list of messages (adaptive)
     */
    private static List<TopicMessageSource> valueAndDeltaMessages(
        MessageMultiplexerTopic mt,
        List<TimeSeries.Event<IBytes>> events) {
        // The first event is always a full value. Each later event is diffed against its
        // predecessor, adding a delta message, a full value message or nothing. For events A, B, C
        // the pairs are (A, B) then (B, C). The reduce result is discarded, and a single event
        // never reaches the lambda.
        List<TopicMessageSource> result = new ArrayList<>(events.size());
        result.add(newEventValueMessage(mt, events.get(0)));
        events
            .stream()
            .reduce((oldEvent, newEvent) -> {
                UniversalTopicImpl.diff(
                    TimeSeriesTopicImpl.IBYTES_EVENT_DATA_TYPE.binaryDeltaType(),
                    mt.getPath(),
                    oldEvent,
                    newEvent,
                    () -> {},
                    deltaBytes -> result.add(TopicMessageSourceImpl.
                        createDeltaMessageSource(mt, deltaBytes)),
                    () -> result.add(newEventValueMessage(mt, newEvent)));
                return newEvent;
            });
        return result;
    }

    @Override
    public void forEach(
        Scope scope,
        Consumer<? super TopicMessageSource> consumer) {
        // Any scope other than the first two is served as ALL_MESSAGES. The assert only checks
        // this when assertions are enabled.
        if (scope == TopicLoadMessages.Scope.SUBSCRIPTION_MESSAGES) {
            lazySubscriptionRangeMessages.get()
                .forEach(consumer);
        }
        else if (scope == TopicLoadMessages.Scope.LATEST_VALUE_MESSAGE) {
            consumer.accept(latestValue());
        }
        else {
            assert scope == TopicLoadMessages.Scope.ALL_MESSAGES : scope;
            lazyEntireRangeMessages.get()
                .forEach(consumer);
        }
    }

    @Override
    public TopicMessageSource latestValue() {
        return lazyValueMessage.get();
    }

    /**
     * Create a message from an event.
     *
     * @param mt - topic
     * @param value - from event
     *
     * @return topic message
     */
    private static TopicMessageSource newEventValueMessage(
        MessageMultiplexerTopic mt,
        TimeSeries.Event<IBytes> value) {
        // The whole event is serialised with the event data type, not just its value bytes.
        return TopicMessageSourceImpl.createValueMessageSource(
            mt,
            IBytes
                .toIBytes(
                    TimeSeriesTopicImpl
                        .IBYTES_EVENT_DATA_TYPE
                            .toBytes(value)));

    }

}
