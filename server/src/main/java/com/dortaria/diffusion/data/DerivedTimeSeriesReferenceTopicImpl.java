/*
 * Keeps a time series for a reference topic defined by a view, and publishes changes to it. Each
 * incoming value becomes a serialized event: values from a non-time-series source are wrapped with
 * new metadata, and source events pass through unchanged. The parent's store and publish hooks are
 * overridden, so updates reach appendAndPublish. There they are appended to the shared
 * TimeSeriesStorage and published as load messages built from a storage view. Topic metrics come
 * from storage totals instead of the parent's owned-bytes accounting.
 */
package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.command.commands.fetch.TimeSeriesSizeInfo;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.server.timeseries.query.TimeSeriesStorage;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.views.DerivedTimeSeriesReferenceTopic;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link DerivedTimeSeriesReferenceTopicImpl} dynamically creates a
 * time series topic from a reference and a view definition.
 * <p>
 * Contains a thread-safe time series store.
 */
@ThreadSafe
final class DerivedTimeSeriesReferenceTopicImpl
    extends DerivedReferenceTopicImpl<TimeSeries.Event<IBytes>>
    implements DerivedTimeSeriesReferenceTopic {

    private final TimeSeriesStorage storage;

    /**
     * Handed unchanged to every TimeSeriesTopicLoadMessages that this topic builds.
     */
    private final RangeQueryParameters subscriptionRange;

    DerivedTimeSeriesReferenceTopicImpl(
        String fullTopicPath,
        TopicContext context,
        int topicId,
        TopicState state,
        InternalTopicSpecification<TimeSeries.Event<IBytes>> specification,
        ReferenceSource referenceStream,
        ReferenceSource valueTopic,
        TopicViewModel view,
        TimeSeriesStorage storage,
        RangeQueryParameters subscriptionRange) {

        // The factory ignores the throttling and returns this topic, just as the parent's own
        // default does. So newValue and newDelta go straight to onNewValue and onNewDelta, and are
        // never throttled.
        super(
            fullTopicPath,
            context,
            topicId,
            state,
            specification,
            referenceStream,
            valueTopic,
            view,
            (t, thisTopic) -> thisTopic);

        this.storage = storage;
        this.subscriptionRange = subscriptionRange;
    }

    @Override
    public void initialiseValue(IBytes initialValue) {
        if (initialValue != null) {
            synchronized(lock()) {
                // The view's evaluator turns the initial value into an event before it is
                // appended. The publisher does nothing, so storage and metrics are updated but
                // nothing is published.
                appendAndPublish(
                    getTopicView().getEvaluator().mapTimeSeriesValue(initialValue),
                    v -> { });
            }
        }
    }

    @Override
    public void initialiseFromValue(
        String principal, IBytes value) {
        if (value != null) {
            TimeSeries.EventMetadata metadata = createMetadata(principal);
            synchronized(lock()) {
                // Both metadata arguments are the same object. Its sequence number is read from
                // storage before the append.
                appendAndPublish(
                    valueToIBytes(EventImpl.createEvent(metadata, metadata, value)),
                    v -> { });
            }
        }
    }

    @Override
    protected void handleNewValue(
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes newValue) {
        final IBytes newBinary;
        // A non-time-series source supplies plain values, so each one is wrapped in an event
        // stamped with the current caller's principal. The parent then chooses between a full
        // value and a delta against the previously stored event bytes.
        if (getMatchedTopic().getTopicType() != TopicType.TIME_SERIES) {
            final TimeSeries.EventMetadata metadata =
                createMetadata(CurrentPrincipal.currentPrincipal().getPrincipal());
            newBinary = valueToIBytes(
                EventImpl.createEvent(metadata, metadata, newValue));
        } else {
            newBinary = newValue;
        }
        super.handleNewValue(currentEvaluationContext, newBinary);
    }

    @Override
    public Stream<IBytes> allEvents() {
        // Queries every stored event and turns each one back into serialized bytes with the
        // topic's event data type.
        return query(RangeQueryParameters.ENTIRE_RANGE).events()
            .stream()
            .map(this::valueToIBytes);
    }

    /**
     * @return the data type of the events' values
     */
    public DataType<?> getValueDataType() {
        return getTopicSpecification().getTimeSeriesValueDataType();
    }

    @Override
    public RangeQueryResult query(RangeQueryParameters parameters) {
        return storage
            .view(getValueDataType())
            .query(parameters);
    }

    @Override
    protected void removeFromMetrics(TopicMetrics metrics) {
        // super is not called, so none of the parent's byte or value accounting applies. For
        // example, three stored events totalling 120 bytes subtract 120 bytes and 3 values.
        metrics.decrementCount();
        metrics.addBytes(-storage.storedBytes());
        metrics.addValues(-storage.storedEvents());
    }

    @Override
    protected void addToMetrics(TopicMetrics metrics) {
        metrics.incrementCount();
        metrics.addBytes(storage.storedBytes());
        metrics.addValues(storage.storedEvents());
    }

    private EventMetadataImpl createMetadata(String principal) {
        return new EventMetadataImpl(
            storage.nextSequenceNumber(),
            SystemTime.currentTimeMillis(),
            principal
        );
    }

    @Override
    public FetchTopicSizeInfo getSizeInfo() {
        // Empty storage reports no size info rather than zero counts.
        return storage.storedEvents() == 0 ?
            FetchTopicSizeInfo.NO_TOPIC_SIZE_INFO :
            new TimeSeriesSizeInfo(
                storage.latestEventBytes(),
                storage.storedEvents(),
                storage.storedBytes());
    }

    @Override
    protected void updateBytesAndValuesMetrics(IBytes newBytes) {
        // Null operation; time series storage manages the metrics directly.
    }

    @Override
    protected void storeAndPublishValue(IBytes newBinary) {
        // Whole-value updates and deltas both go through the same append. The only difference is
        // the publisher passed in.
        appendAndPublish(newBinary, this::publishValueUpdate);
    }

    @Override
    protected void storeAndPublishDelta(IBytes newBinary, IBytes delta) {
        // The load messages still carry the full new event, and the delta is passed alongside it.
        appendAndPublish(newBinary, lmf -> publishDeltaUpdate(lmf, delta));

    }

    private void appendAndPublish(IBytes newBinary, Consumer<Function<MessageMultiplexerTopic, TopicLoadMessages>>
        publisher) {
        // Storage totals are read before the append so that only the change is added to the
        // metrics. For example, going from 10 events and 500 bytes to 11 events and 540 bytes adds
        // 40 bytes and 1 value.
        final long oldBytes = storage.storedBytes();
        final int oldValueCount = storage.storedEvents();

        final DataType<TimeSeries.Event<IBytes>> dataType = getDataType();
        final TimeSeries.Event<IBytes> value = dataType.readValue(newBinary);
        final TimeSeriesStorage.AppendResult result = storage.append(value);

        switch (result) {
            // A sequence gap is stored and published like a success. A duplicate is dropped with
            // no metric change and no publish, and any other result throws.
            case SUCCESS:
            case SEQUENCE_GAP:
                // With updateBytesAndValuesMetrics doing nothing, this only keeps the latest event
                // bytes, and only if the specification retains values. The parent uses them for
                // diffs and load messages.
                storeValue(newBinary);
                getTopicMetrics().addBytes(storage.storedBytes() - oldBytes);
                getTopicMetrics().addValues(storage.storedEvents() - oldValueCount);

                // One view is shared by every multiplexer's load messages for this append.
                final TimeSeriesQueryable view =
                    storage.view(getValueDataType());

                publisher.accept(mt ->
                    new TimeSeriesTopicLoadMessages(
                        publishValuesOnly(),
                        view,
                        subscriptionRange,
                        mt,
                        newBinary));
                break;
            case DUPLICATE:
                break;
            default:
                throw new IllegalStateException("Append returned " + result);
        }
    }

    @Override
    public Function<MessageMultiplexerTopic, TopicLoadMessages> getLoadMessagesFactory() {

        // The factory captures the retained value when it is created. That value is null if the
        // specification does not retain values.
        if (storage.storedEvents() > 0) {
            final IBytes value = getRetainedBinaryValue();
            final TimeSeriesQueryable view = storage.view(getValueDataType());
            return mt -> new TimeSeriesTopicLoadMessages(
                publishValuesOnly(),
                view,
                subscriptionRange,
                mt,
                value);
        }

        return mt -> TopicLoadMessages.NO_MESSAGES;
    }

    private IBytes valueToIBytes(TimeSeries.Event<IBytes> value) {
        // Serializes the event with the topic's data type and wraps it as IBytes.
        return IBytes.toIBytes(getDataType().toBytes(value));
    }

}
