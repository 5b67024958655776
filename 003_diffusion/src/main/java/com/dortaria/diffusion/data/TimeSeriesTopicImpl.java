package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.command.commands.fetch.TimeSeriesSizeInfo;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.BinaryDeltaParser;
import com.dortaria.diffusion.datatype.internal.BinaryDeltaSerialiser;
import com.dortaria.diffusion.datatype.internal.BytesDataType;
import com.dortaria.diffusion.datatype.internal.InternalBinaryDelta;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.server.timeseries.query.TimeSeriesStorage;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.utils.FastEncoder;

import java.io.IOException;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

/**
 * An implementation of {@link TimeSeriesTopic}.
 */
@ThreadSafe
public final class TimeSeriesTopicImpl extends UniversalTopicImpl<TimeSeries.Event<IBytes>> implements TimeSeriesTopic {

    /**
     * A data type for deserializing time series events.
     */
    public static final TimeSeriesEventDataType<IBytes> IBYTES_EVENT_DATA_TYPE = new TimeSeriesEventDataType<>(
        "event data type", BytesDataType.INSTANCE);

    /**
     * This is used when TIME_SERIES_SUBSCRIPTION_RANGE is not set: latest edits with a limit of
     * zero.
     */
    private static final RangeQueryParameters DEFAULT_SUBSCRIPTION_RANGE =
        RangeQueryParameters.DEFAULT_RANGE_QUERY
            .withQueryType(RangeQueryParameters.QueryType.LATEST_EDITS)
            .withLimit(0L);

    private final TimeSeriesStorage storage;
    private final RangeQueryParameters subscriptionRange;

    /**
     * Calculate {@link RangeQueryParameters} from a specification.
     *
     * <p>
     * From a configured expression string, generate a suitable subscription range.
     *
     * @param specification the specification expression
     * @param rangeParser the parser
     * @return the range query parameters.
     * @throws TopicAddSpecificationException if the string is invalid
     */
    static RangeQueryParameters getSubscriptionRange(
        final TopicSpecification specification,
        final TimeSeriesRangeParser rangeParser)
        throws TopicAddSpecificationException {

        final String subscriptionRangeExpression =
            specification.getProperties().get("TIME_SERIES_SUBSCRIPTION_RANGE");

        if (subscriptionRangeExpression != null) {
            final TimeSeriesRangeParser.Range parsed;
            try {
                parsed = rangeParser.parse(subscriptionRangeExpression);
            }
            catch (final IllegalArgumentException e) {
                // Parse failures become a specification exception, so adding the topic fails with
                // the parser's message.
                throw new TopicAddSpecificationException("Invalid subscription range: " + e.getMessage());
            }
            // The query type is forced to LATEST_EDITS, whatever the parsed expression produced.
            return parsed.asRangeQueryParameters()
                .withQueryType(RangeQueryParameters.QueryType.LATEST_EDITS);
        }

        return DEFAULT_SUBSCRIPTION_RANGE;
    }

    /**
     * Calculate {@link TimeSeriesStorage} from a specification.
     *
     * <p>
     * From a configured expression string, generate a suitable time series storage object for the storage range.
     *
     * @param specification the specification expression
     * @param rangeParser the parser
     * @return the object.
     * @throws TopicAddSpecificationException if the string is invalid
     */
    static TimeSeriesStorage getTimeSeriesStorage(
        final TopicSpecification specification,
        final TimeSeriesRangeParser rangeParser)
        throws TopicAddSpecificationException {

        final String retainedRangeExpression =
            specification.getProperties().get("TIME_SERIES_RETAINED_RANGE");

        if (retainedRangeExpression != null) {
            final TimeSeriesRangeParser.Range parsed;
            try {
                parsed = rangeParser.parse(retainedRangeExpression);
            }
            catch (final IllegalArgumentException e) {
                throw new TopicAddSpecificationException("Invalid retained range: " + e.getMessage());
            }
            return TimeSeriesStorage.create(
                parsed.getLimit(),
                parsed.getDuration());
        }

        // Without a configured retained range, keep the last 10 events
        return TimeSeriesStorage.create(10L, Long.MAX_VALUE);
    }

    /**
     * Construct a new {@link TimeSeriesTopicImpl}.
     *
     * @param path {@link String} topic path.
     * @param context {@link TopicContext}.
     * @param topicId {@code int}.
     * @param initialState the initial topic state.
     * @param isReplicated whether the topic is replicated.
     * @param specification the specification.
     * @param storage the event storage.
     * @param subscriptionRange the range of events sent to new subscribers.
     * @param topicRemovalMonitor the topic removal monitor.
     */
    TimeSeriesTopicImpl(
        String path,
        TopicContext context,
        int topicId,
        TopicState initialState,
        boolean isReplicated,
        InternalTopicSpecification<TimeSeries.Event<IBytes>> specification,
        TimeSeriesStorage storage,
        RangeQueryParameters subscriptionRange,
        TopicRemovalMonitor topicRemovalMonitor) {
        super(path, context, topicId, initialState, isReplicated, specification, topicRemovalMonitor);
        this.storage = storage;
        this.subscriptionRange = subscriptionRange;
    }

    /**
     * Construct a new {@link TimeSeriesTopicImpl} with an initial event.
     *
     * @param path {@link String} topic path.
     * @param context {@link TopicContext}.
     * @param topicId {@code int}.
     * @param initialState the initial topic state.
     * @param isReplicated whether the topic is replicated.
     * @param specification the specification.
     * @param storage the event storage.
     * @param subscriptionRange the range of events sent to new subscribers.
     * @param topicRemovalMonitor the topic removal monitor.
     * @param initialValue The first event's value.
     */
    TimeSeriesTopicImpl(
        String path,
        TopicContext context,
        int topicId,
        TopicState initialState,
        boolean isReplicated,
        InternalTopicSpecification<TimeSeries.Event<IBytes>> specification,
        TimeSeriesStorage storage,
        RangeQueryParameters subscriptionRange,
        TopicRemovalMonitor topicRemovalMonitor,
        IBytes initialValue) {
        this(
            path,
            context,
            topicId,
            initialState,
            isReplicated,
            specification,
            storage,
            subscriptionRange,
            topicRemovalMonitor);

        // Add the first event
        final TimeSeries.EventMetadata metadata = createMetadata(CurrentPrincipal.currentPrincipal().getPrincipal());
        // A newly created event is its own original, so the same metadata fills both roles.
        EventImpl<IBytes> event = EventImpl.createEvent(
            metadata,
            metadata,
            initialValue);
        // The first event goes straight into the pre-commit value at construction, without going
        // through append or the metrics.
        storePreCommitBinaryValue(
            valueToIBytes(event));
    }

    @Override
    public Stream<IBytes> allEvents() {
        // This returns every stored event, each encoded back to bytes.
        return query(RangeQueryParameters.ENTIRE_RANGE).events().stream()
            .map(this::valueToIBytes);
    }

    @Override
    public DataType<?> getValueDataType() {
        return getTopicSpecification().getTimeSeriesValueDataType();
    }

    @Override
    public RangeQueryResult query(RangeQueryParameters parameters) {
        return storage.view(getValueDataType()).query(parameters);
    }

    @Override
    protected void removeFromMetrics(TopicMetrics metrics) {
        metrics.decrementCount();
        // This must mirror addToMetrics so that removing a topic undoes exactly what was added.
        metrics.addBytes(-storage.storedBytes());
        metrics.addValues(-storage.storedEvents());
    }

    @Override
    protected void addToMetrics(TopicMetrics metrics) {
        metrics.incrementCount();
        metrics.addBytes(storage.storedBytes());
        metrics.addValues(storage.storedEvents());
    }

    /**
     * Doing nothing here avoids counting bytes twice, since append already adjusts the metrics
     * from storage.
     */
    @Override
    protected void updateBytesAndValuesMetrics(IBytes newBytes) {
        // Metrics are updated from the storage when events are appended.
    }

    @Override
    public FetchTopicSizeInfo getSizeInfo() {
        // Empty storage reports no size info rather than zero sizes.
        return storage.storedEvents() == 0
            ? FetchTopicSizeInfo.NO_TOPIC_SIZE_INFO
            : new TimeSeriesSizeInfo(
            storage.latestEventBytes(),
            storage.storedEvents(),
            storage.storedBytes());
    }

    @Override
    protected UniversalTopicImpl.ValuePublisher createValuePublisher(ValueSupplier value) {
        return append(
            value,
            messageSourceSupplier -> () -> publishValueUpdate(messageSourceSupplier),
            messageSourceSupplier -> () -> publishValueToReplicas(messageSourceSupplier),
            (UniversalTopicImpl.ValuePublisher) () -> { });
    }

    @Override
    protected UniversalTopicImpl.DeltaPublisher createDeltaPublisher(ValueSupplier value) {
        // For a duplicate, replicas get the full value rather than the delta.
        return append(
            value,
            messageSourceSupplier -> delta -> publishDeltaUpdate(messageSourceSupplier, delta),
            messageSourceSupplier -> delta -> publishValueToReplicas(messageSourceSupplier),
            (UniversalTopicImpl.DeltaPublisher) delta -> { });
    }

    /**
     * Append the value if possible. According to the result of storing it:
     *
     * <ul>
     * <li> On success call {@code publishNewEvent} with a function that builds the
     * {@link TimeSeriesTopicLoadMessages}, and return the result of the function. </li>
     * <li> If the append fails due to a duplicate sequence number, act according to the current
     * {@link #getTopicState()}: call {@code publishDuplicateEvent} for a cluster topic, or return
     * {@code noopResult} for a replica or a topic blocked by the filing system. </li>
     * <li> If the append fails due to the timestamp being older than the most recent event, throw an appropriate
     * {@link InvalidDataException}. </li>
     * </ul>
     *
     * @param value the value, equivalent to an event
     * @param publishNewEvent applied to a function building {@link TimeSeriesTopicLoadMessages} if the value is stored
     * @param publishDuplicateEvent applied to a function building {@link TimeSeriesTopicLoadMessages} if storing fails
     *  due to a duplicate sequence number
     * @param noopResult returned directly if storing fails due to a duplicate sequence number and the topic is a
     *  replica, or if the topic is currently blocked by the filing system
     * @param <R> return type
     * @return the result
     * @throws InvalidDataException if the value had been rejected
     * @throws IllegalStateException if the storage returned an unexpected result
     */
    private <R> R append(
        ValueSupplier value,
        Function<
            Function<MessageMultiplexerTopic, TopicLoadMessages>,
            R> publishNewEvent,
        Function<
            Function<MessageMultiplexerTopic, TopicLoadMessages>,
            R> publishDuplicateEvent,
        R noopResult) {

        // Sizes are sampled before the append so the metrics get the net change. Storage may drop
        // older events during the append, so the change can be negative.
        long oldBytes = storage.storedBytes();
        int oldValueCount = storage.storedEvents();
        final TimeSeriesStorage.AppendResult result = storage.append(value.getObject());

        switch (result) {
            case SUCCESS:
            // A sequence gap is stored and published exactly like a plain success.
            case SEQUENCE_GAP:
                getTopicMetrics().addBytes(storage.storedBytes() - oldBytes);
                getTopicMetrics().addValues(storage.storedEvents() - oldValueCount);
                return applyPublishFunction(value, publishNewEvent);
            case DUPLICATE:
                // A duplicate sequence is republished only while the topic is in the cluster
                // state. Replicas and file-blocked topics return noopResult, and any other state
                // is treated as impossible.
                switch (getTopicState()) {
                    case CLUSTER:
                        return applyPublishFunction(value, publishDuplicateEvent);
                    case REPLICA:
                    case REPLICA_UPDATED:
                        return noopResult;
                    case FILE_BLOCKED:
                        return noopResult;
                    default:
                        throw new AssertionError("DUPLICATE event for " + this);
                }
            case INVALID_TIMESTAMP:
                throw new InvalidDataException(
                    "Appending to time series topic '" + getPath() +
                        "' failed because timestamp '" + value.getObject().timestamp() +
                        "' was older than the most recent event in the topic");
            default:
                throw new IllegalStateException("Append returned " + result);
        }
    }

    private <R> R applyPublishFunction(
        ValueSupplier value,
        Function<Function<MessageMultiplexerTopic, TopicLoadMessages>, R> publish) {
        // The view is taken once, and every load-message builder returned by this call shares it.
        TimeSeriesQueryable timeSeriesView = storage.view(getValueDataType());
        return publish.apply(
            (MessageMultiplexerTopic mt) -> new TimeSeriesTopicLoadMessages(
                publishValuesOnly(),
                timeSeriesView,
                subscriptionRange,
                mt,
                value.getBinary()));
    }

    @Override
    public CompletionStage<TimeSeries.EventMetadata> append(
        String principal,
        DataType<?> expectedDataType,
        IBytes value) {

        // Metadata, including the sequence number and timestamp, is created when the supplier
        // produces the event, not when append is called.
        final ValueSupplier eventSupplier = new ValueSupplier(() -> {
            TimeSeries.EventMetadata metadata = createMetadata(principal);
            return EventImpl.createEvent(metadata, metadata, value);
        });

        return apiUpdate(expectedDataType, eventSupplier);
    }

    @Override
    public CompletionStage<TimeSeries.EventMetadata> append(
        String principal,
        DataType<?> expectedDataType,
        IBytes value,
        long timestamp) {
        final ValueSupplier eventSupplier = new ValueSupplier(() -> {
            TimeSeries.EventMetadata metadata = createMetadata(principal, timestamp);
            return EventImpl.createEvent(metadata, metadata, value);
        });

        return apiUpdate(expectedDataType, eventSupplier);
    }

    @Override
    public CompletionStage<?> setAsync(IBytes value) {
        ValueSupplier eventSupplier = getValueSupplier(value);
        return internalUpdateAsync(OperationType.APPLICATION, eventSupplier);
    }

    /**
     * @param value the value to base the supplier on.
     * @return a {@link ValueSupplier} that provides a new time series
     * event every time it is invoked.
     */
    @Override
    protected ValueSupplier getValueSupplier(IBytes value) {
        // The principal is read now, from the calling context, rather than when the supplier later
        // produces the event.
        final String principal = CurrentPrincipal.currentPrincipal().getPrincipal();
        return new ValueSupplier(() -> {
            TimeSeries.EventMetadata metadata = createMetadata(principal);
            return EventImpl.createEvent(metadata, metadata, value);
        });
    }

    @Override
    public CompletionStage<TimeSeries.EventMetadata> edit(
        String principal,
        DataType<?> expectedDataType,
        IBytes value,
        long originalSequence,
        Consumer<TimeSeries.EventMetadata> authorisation) {

        // An unknown sequence gives a failed stage instead of a thrown exception.
        TimeSeries.EventMetadata original = storage.getOriginalEventMetadata(originalSequence);
        if (original == null) {
            return CompletableFutures.failedFuture(new TimeSeries.NoSuchEventException(getPath() +
                " has no original event with sequence " + originalSequence));
        }

        // Authorisation is checked against the original event's metadata, before any update is
        // queued.
        authorisation.accept(original);

        // The edit gets fresh metadata of its own but refers back to the original event.
        final ValueSupplier eventSupplier = new ValueSupplier(() -> EventImpl.createEvent(
            createMetadata(principal),
            original,
            value));

        return apiUpdate(expectedDataType, eventSupplier);
    }

    private EventMetadataImpl createMetadata(String principal) {
        return createMetadata(principal, SystemTime.currentTimeMillis());
    }

    private EventMetadataImpl createMetadata(String principal, long timestamp){
        return new EventMetadataImpl(storage.nextSequenceNumber(), timestamp, principal);
    }

    /**
     * Apply an API update delta, converting a value delta to a storage delta.
     */
    @Override
    protected CompletionStage<?> streamApplyDelta(OperationType operationType, IBytes valueDelta) {
        // Data types without a binary delta type cannot have deltas translated, so the stage fails
        // at once.
        if (getValueDataType().serializedBinaryDeltaType() == null) {
            return CompletableFutures.failedFuture(new IncompatibleTopicException(
                "Applying a delta failed because they are not supported by the datatype"));
        }
        IBytes currentBinary = getPreCommitBinaryValue();
        assert currentBinary != null;
        final IBytes timeseriesDelta = translateValueDeltaToTimeseriesDelta(currentBinary, valueDelta);
        return applyDeltaAsync(operationType, timeseriesDelta);
    }

    /**
     * Translate a value delta into a time series topic delta.
     *
     * Build a delta which can be applied to a time series of {@link TimeSeries.Event}s, containing an event with
     * metadata determined from the current principal, and a value given by applying the value delta to the current
     * value binary.
     */
    private IBytes translateValueDeltaToTimeseriesDelta(IBytes currentBinary, IBytes delta) {
        final InternalBinaryDelta d = getValueDataType().deltaType(InternalBinaryDelta.class).readDelta(delta);
        final BinaryDeltaParser parser = d.createParser();
        final IBytesOutputStream timeSeriesDelta = IBytesOutputStreamImpl.forThread();
        // calculateMetadataLength consumes the metadata bytes from this stream and leaves it
        // positioned at the value length prefix.
        final IBytesInputStream currentBinaryStream = currentBinary.asInputStream();
        // The delta starts at zero and we need to shift it to after the metadata in the binary value.
        final int currentMetadataLength = calculateMetadataLength(currentBinaryStream);

        final String principal = CurrentPrincipal.currentPrincipal().getPrincipal();
        final TimeSeries.EventMetadata metadata = createMetadata(principal);
        // Note that the metadata length should not include the length of the value length itself:
        final int encodedMetadataLength = lengthOfEncodedMetadata(metadata);
        try {
            if (d.hasChanges()) {
                // This has to run after calculateMetadataLength, because it reads from the same
                // stream and expects to sit just past the metadata. It returns how many bytes the
                // existing length prefix takes, not the value length.
                final int currentDataLengthLength = calculateValueLengthLength(currentBinaryStream);
                // The parser is walked once here to total the value length and then reset, so
                // writeOffsettedValueDelta still sees every operation.
                final int appliedDeltaLength = countLengthLeftInDelta(parser);
                // The single insert carries the new metadata plus the new value's length prefix.
                // The matches and inserts written next rebuild the value bytes, so the prefix must
                // encode their total length.
                BinaryDeltaSerialiser.writeInsertLength(
                    timeSeriesDelta,
                    encodedMetadataLength + EncodedDataCodec.lengthOfEncodedInt32(appliedDeltaLength));
                writeSerialisedMetadata(timeSeriesDelta, metadata);
                EncodedDataCodec.writeInt32(timeSeriesDelta, appliedDeltaLength);
                // Match offsets in the value delta count from the start of the value, but the
                // stored binary begins with metadata and a length prefix. Each match start is
                // shifted by both: with 20 bytes of metadata and a 1-byte length prefix, a match
                // of 5 bytes at 0 becomes a match of 5 bytes at 21.
                writeOffsettedValueDelta(timeSeriesDelta, currentMetadataLength + currentDataLengthLength, parser);
            }
            else {
                // With no value changes, only the metadata is replaced. The match copies
                // everything after the old metadata, including the old length prefix and the
                // value, unchanged.
                BinaryDeltaSerialiser.writeInsertLength(timeSeriesDelta, encodedMetadataLength);
                writeSerialisedMetadata(timeSeriesDelta, metadata);
                BinaryDeltaSerialiser.writeMatch(
                    timeSeriesDelta,
                    currentMetadataLength,
                    currentBinary.length() - currentMetadataLength);
            }
        }
        catch (IOException e) {
            // The checked IOException is rethrown unchecked, so callers declare nothing.
            throw new AssertionError(e);
        }

        return timeSeriesDelta.toIBytes();
    }

    private static void writeOffsettedValueDelta(IBytesOutputStream out, int metadataLength, BinaryDeltaParser parser) {
        // The loop has an empty body because next applies each operation through the callbacks and
        // returns false once the delta is used up.
        while (parser.next(
            (start, length) -> BinaryDeltaSerialiser.writeMatch(out, start + metadataLength, length),
            (insert, offset, length) -> BinaryDeltaSerialiser.writeInsert(out, insert, offset, length))) {
        }
    }

    private static int countLengthLeftInDelta(BinaryDeltaParser parser) {
        // A one-element array lets the lambdas add to the count, since a captured local must be
        // effectively final.
        int[] valueLength = new int[1];
        Object mark = parser.mark();
        while (parser.next(
            (start, length) -> valueLength[0] += length,
            (insert, offset, length) -> valueLength[0] += length)) {
        }
        // Without this reset the parser would stay exhausted and the value part of the delta would
        // be written empty.
        parser.reset(mark);
        return valueLength[0];
    }

    private static void writeSerialisedMetadata(IBytesOutputStream out, TimeSeries.EventMetadata metadata)
        throws IOException {
        EncodedDataCodec.writeByte(out, (byte) 0);  // This is not an original event
        EventMetadataImpl.writeMetadata(out, metadata);
    }

    /**
     * This must stay in step with writeSerialisedMetadata: a flag byte, then sequence, timestamp,
     * author length and author bytes. A mismatch makes the insert length in the delta wrong.
     */
    private static int lengthOfEncodedMetadata(TimeSeries.EventMetadata metadata) {
        final int authorStringLength = FastEncoder.utf8Length(metadata.author());
        return 1 +  // Byte indicating that this is not an original event
            EncodedDataCodec.lengthOfEncodedInt64(metadata.sequence()) +
            EncodedDataCodec.lengthOfEncodedInt64(metadata.timestamp()) +
            EncodedDataCodec.lengthOfEncodedInt32(authorStringLength) +
            authorStringLength;
    }

    private int calculateMetadataLength(IBytesInputStream input) {
        int initialLength = input.available();
        try {
            byte isOriginalEvent = EncodedDataCodec.readByte(input);
            // This is checked only when assertions are enabled.
            assert isOriginalEvent == 0;  // We should never be applying a delta to an original event
            EncodedDataCodec.readInt64(input);  // Sequence
            EncodedDataCodec.readInt64(input);  // Timestamp
            int authorLength = EncodedDataCodec.readInt32(input);
            // skip can return fewer bytes than asked when the value is truncated. That case is
            // rejected rather than giving a short metadata length.
            long skipped = input.skip(authorLength);
            if (authorLength != skipped) {
                throw new InvalidDataException(
                    "Invalid event metadata, could not read author length for event on topic '" + getPath() + '\'');
            }
        }
        catch (IOException e) {
            throw new AssertionError(e);
        }
        // The metadata length is the number of bytes this method consumed, so the stream must
        // start at the beginning of the binary value.
        return initialLength - input.available();
    }

    private static int calculateValueLengthLength(IBytesInputStream input) {
        try {
            return EncodedDataCodec.lengthOfEncodedInt32(EncodedDataCodec.readInt32(input));
        }
        catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private CompletionStage<TimeSeries.EventMetadata> apiUpdate(
        DataType<?> expectedDataType,
        ValueSupplier eventSupplier) {
        final DataType<?> valueDataType = getValueDataType();
        // A data type mismatch fails the returned stage rather than throwing.
        if (!expectedDataType.equals(valueDataType)) {
            return CompletableFutures.failedFuture(new IncompatibleTopicException("Expected event data type " +
                expectedDataType + " but was " + valueDataType + ": " + getPath()));
        }
        // On success the caller gets the event the supplier produced, which carries the assigned
        // sequence and timestamp.
        return internalUpdateAsync(OperationType.APPLICATION, eventSupplier)
            .thenApply(x -> eventSupplier.getObject());
    }

    @Override
    protected void validate(ValueSupplier value) throws InvalidDataException {
        final TimeSeries.Event<IBytes> event = value.getObject();
        // Values are checked against the data type only when the specification asks for it.
        if (getTopicSpecification().validatesValues()) {
            @SuppressWarnings("unchecked")
            DataType<Object> dt = (DataType<Object>) getValueDataType();
            dt.validate(event.value());
        }
        // Duplicates return before the timestamp check, because append decides what to do with
        // them from the topic state.
        if (storage.isDuplicateSequence(event.sequence())) {
            return;
        }
        if (storage.isInvalidTimestamp(event.timestamp())) {
            throw new InvalidDataException(
                "Appending to time series topic '" + getPath() +
                    "' failed because timestamp '" + event.timestamp() +
                    "' was older than the most recent event in the topic");
        }
    }

}
