/*
 * Keeps a time series topic's events in a TimeSeriesStorage and turns each update into an event
 * whose metadata holds a sequence number taken from the storage, a timestamp and the principal.
 * Updates go through the inherited update path, which calls validate and then the value or delta
 * publisher built here; those call append, which stores the event, adjusts the topic metrics by
 * the net change and publishes new events. publishedSequence records the last published event so a
 * rollback can drop anything appended after it. Deltas written against the plain value are
 * rewritten into deltas against the stored event encoding.
 */
package com.dortaria.diffusion.data;

import static com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo.NO_TOPIC_SIZE_INFO;
import static com.dortaria.diffusion.java8.CompletableFutures.failedFuture;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.client.features.TimeSeries.EventMetadata;
import com.dortaria.diffusion.client.features.TimeSeries.NoSuchEventException;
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
import com.dortaria.diffusion.multiplexer.server.LoadMessageFactory;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.server.timeseries.query.TimeSeriesStorage;
import com.dortaria.diffusion.server.timeseries.query.TimeSeriesStorage.AppendResult;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser.Range;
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
 * {@link TimeSeriesTopic} implementation
 */
@ThreadSafe
public final class TimeSeriesTopicImpl extends UniversalTopicImpl<Event<IBytes>>
    implements TimeSeriesTopic {

    /**
     * Event data type whose event values are handled by BytesDataType.
     */
    public static final TimeSeriesEventDataType<IBytes> IBYTES_EVENT_DATA_TYPE =
        new TimeSeriesEventDataType<>("event data type", BytesDataType.INSTANCE);

    /**
     * Used when TIME_SERIES_SUBSCRIPTION_RANGE is absent. The limit is 1, the latest event.
     */
    private static final RangeQueryParameters DEFAULT_SUBSCRIPTION_RANGE =
        RangeQueryParameters.DEFAULT_RANGE_QUERY
            .withQueryType(RangeQueryParameters.QueryType.SUBSCRIPTION)
            .withLimit(1);

    /**
     * Holds the topic's events; it is the only source of the byte and value metrics and of the
     * sequence numbers given to new metadata.
     */
    private final TimeSeriesStorage storage;
    /**
     * Handed to every load message factory, which uses it to choose the events sent to new
     * subscribers.
     */
    private final RangeQueryParameters subscriptionRange;

    /**
     * Reads TIME_SERIES_SUBSCRIPTION_RANGE from the specification; when it is present, the parsed
     * range is used, otherwise only the latest event is used, and in both cases the query type is
     * SUBSCRIPTION.
     */
    static RangeQueryParameters getSubscriptionRange(
            final TopicSpecification specification,
            final TimeSeriesRangeParser rangeParser) throws TopicAddSpecificationException {
        final String subscriptionRangeExpression = specification.getProperties().get("TIME_SERIES_SUBSCRIPTION_RANGE");

        if (subscriptionRangeExpression != null) {
            final Range parsed;

            try {
                parsed = rangeParser.parse(subscriptionRangeExpression);
            }
            catch (IllegalArgumentException e) {
                // Turns the parser's IllegalArgumentException into a specification error, so topic
                // creation fails with the parser's message.
                throw new TopicAddSpecificationException("Invalid subscription range: " + e.getMessage());
            }

            return parsed
                .asRangeQueryParameters()
                .withQueryType(RangeQueryParameters.QueryType.SUBSCRIPTION);
        }

        return DEFAULT_SUBSCRIPTION_RANGE;
    }

    /**
     * Sizes the storage from TIME_SERIES_RETAINED_RANGE, using the parsed limit and duration.
     */
    static TimeSeriesStorage getTimeSeriesStorage(final TopicSpecification specification,
                final TimeSeriesRangeParser rangeParser) throws TopicAddSpecificationException {
        final String retainedRangeExpression = specification.getProperties().get("TIME_SERIES_RETAINED_RANGE");

        if (retainedRangeExpression != null) {
            final Range parsed;

            try {
                parsed = rangeParser.parse(retainedRangeExpression);
            }
            catch (IllegalArgumentException e) {
                throw new TopicAddSpecificationException("Invalid retained range: " + e.getMessage());
            }

            return TimeSeriesStorage.create(parsed.getLimit(), parsed.getDuration());
        }
        else {
            // Without the property, the storage is limited to 10 events with the largest possible
            // duration, so only the count bounds retention.
            return TimeSeriesStorage.create(10, Long.MAX_VALUE);
        }
    }

    /**
     * Starts at -1 before anything is published; storeInitialValue sets it to 0 and each publisher
     * sets it to the sequence of the event it just published.
     */
    private volatile long publishedSequence = -1;

    /* package */ TimeSeriesTopicImpl(
            final String path,
            final TopicContext context,
            final int topicId,
            final TopicState initialState,
            final boolean isReplicated,
            final InternalTopicSpecification<Event<IBytes>> specification,
            final TimeSeriesStorage storage,
            final RangeQueryParameters subscriptionRange,
            final TopicRemovalMonitor topicRemovalMonitor) {

        super(path, context, topicId, initialState, isReplicated, specification, topicRemovalMonitor);
        this.storage = storage;
        this.subscriptionRange = subscriptionRange;
    }

    /* package */ TimeSeriesTopicImpl(
            final String path,
            final TopicContext context,
            final int topicId,
            final TopicState initialState,
            final boolean isReplicated,
            final InternalTopicSpecification<Event<IBytes>> specification,
            final TimeSeriesStorage storage,
            final RangeQueryParameters subscriptionRange,
            final TopicRemovalMonitor topicRemovalMonitor,
            final IBytes initialValue
            ) {
        // The initial event uses the same metadata as both its own and its original, with the
        // calling thread's principal and the next storage sequence number.
        this(path, context, topicId, initialState, isReplicated, specification, storage, subscriptionRange,
            topicRemovalMonitor);

        final EventMetadata metadata = createMetadata(
            CurrentPrincipal.currentPrincipal().getPrincipal());

        final Event<IBytes> event =
            EventImpl.createEvent(metadata, metadata, initialValue);

        // The encoded event is kept as the pre-commit value; it is appended when the topic manager
        // stores and publishes it as the topic's initial value.
        storePreCommitBinaryValue(valueToIBytes(event));
    }

    /**
     * Queries the entire range and encodes each event with valueToIBytes, so callers see stored
     * event binaries rather than bare values.
     */
    @Override
    public Stream<IBytes> allEvents() {
        return query(RangeQueryParameters.ENTIRE_RANGE)
            .events()
            .stream()
            .map(this::valueToIBytes);
    }

    @Override
    public DataType<?> getValueDataType() {
        // The topic's own type is the event, so the type of the values inside events comes from
        // the specification.
        return getTopicSpecification().getTimeSeriesValueDataType();
    }

    @Override
    public RangeQueryResult query(RangeQueryParameters parameters) {
        // A fresh view is built on each call, bound to the current value data type.
        return storage.view(getValueDataType()).query(parameters);
    }

    @Override
    protected void removeFromMetrics(TopicMetrics metrics) {
        // Subtracts the storage totals, undoing exactly what addToMetrics added.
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

    @Override
    protected void updateBytesAndValuesMetrics(IBytes newBytes) {
        // nop - byte and value metrics are maintained from the storage
    }

    @Override
    public FetchTopicSizeInfo getSizeInfo() {
        // An empty storage reports NO_TOPIC_SIZE_INFO instead of a size record with zero counts.
        return (storage.storedEvents() == 0) ? NO_TOPIC_SIZE_INFO : new TimeSeriesSizeInfo(
            storage.latestEventBytes(),
            storage.storedEvents(),
            storage.storedBytes());
    }

    @Override
    protected ValuePublisher createValuePublisher(
            final ValueSupplier value) {

        // A new event is published to subscribers and publishedSequence is then advanced to its
        // sequence. A duplicate is only forwarded to replicas, and a no-op runnable is returned
        // when nothing needs publishing.
        return append(
            value,

            messageSourceSupplier -> () -> {
                publishValueUpdate(messageSourceSupplier);
                publishedSequence = value.getObject().sequence();
            },

            messageSourceSupplier -> () -> publishValueToReplicas(messageSourceSupplier),

            () -> {});
    }

    @Override
    protected DeltaPublisher createDeltaPublisher(final ValueSupplier value) {

        // Same as the value publisher, but a duplicate sends the full value to replicas and
        // ignores the delta.
        return append(
            value,

            messageSourceSupplier -> delta -> {
                publishDeltaUpdate(messageSourceSupplier, delta);
                publishedSequence = value.getObject().sequence();
            },

            messageSourceSupplier -> delta -> publishValueToReplicas(messageSourceSupplier),

            delta -> {});
    }

    @Override
    public void storeInitialValue(OperationType operationType, IBytes initialBinary) {
        // Holds the topic lock so the initial store, the metric additions and the reset of
        // publishedSequence to 0 happen together.
        synchronized (lock()) {
            super.storeInitialValue(operationType, initialBinary);
            final TopicMetrics topicMetrics = getTopicMetrics();
            topicMetrics.addBytes(storage.storedBytes());
            topicMetrics.addValues(storage.storedEvents());
            this.publishedSequence = 0;
        }
    }

    @Override
    public void rollbackUncommittedUpdates() {
        // The base rollback runs first, then the storage drops its tail past publishedSequence and
        // the metrics take the difference. For example, 1200 bytes in 5 events becoming 900 bytes
        // in 4 events gives addBytes(-300) and addValues(-1).
        super.rollbackUncommittedUpdates();

        final long oldBytes = storage.storedBytes();
        final int oldValueCount = storage.storedEvents();

        storage.dropTail(publishedSequence);

        final TopicMetrics topicMetrics = getTopicMetrics();
        topicMetrics.addBytes(storage.storedBytes() - oldBytes);
        topicMetrics.addValues(storage.storedEvents() - oldValueCount);
    }

    /**
     * Stores the event and chooses what the publisher does from the storage's answer. Sizes are
     * read before the append so the metrics get only the net change it caused.
     */
    private <R> R append(
            final ValueSupplier value,
            final Function<LoadMessageFactory, R> publishNewEvent,
            final Function<LoadMessageFactory, R> publishDuplicateEvent,
            final R noopResult) {

        final long oldBytes = storage.storedBytes();
        final int oldValueCount = storage.storedEvents();

        final AppendResult result = storage.append(value.getObject());

        switch (result) {
        // A sequence gap is treated like a normal success: the event is stored, counted and
        // published.
        case SUCCESS:
        case SEQUENCE_GAP:
            final TopicMetrics topicMetrics = getTopicMetrics();
            topicMetrics.addBytes(storage.storedBytes() - oldBytes);
            topicMetrics.addValues(storage.storedEvents() - oldValueCount);

            return publishNewEvent.apply(createLoadMessageFactory(value.getBinary()));

        // A duplicate sequence stores nothing; only a topic in CLUSTER state forwards it to
        // replicas, and the replica and FILE_BLOCKED states skip it.
        case DUPLICATE:
            switch (getTopicState()) {
            case CLUSTER:
                return publishDuplicateEvent.apply(createLoadMessageFactory(value.getBinary()));

            case REPLICA:
            case REPLICA_UPDATED:
                return noopResult;

            case FILE_BLOCKED:
                return noopResult;

            default:
                // Any other topic state is not expected to meet a duplicate and fails with an
                // AssertionError.
                throw new AssertionError("DUPLICATE event for " + this);
            }

        // Rejects an event older than the most recent stored one; validate normally catches this
        // earlier with the same message.
        case INVALID_TIMESTAMP:
            throw new InvalidDataException(
                "Appending to time series topic '"
                    + getPath()
                    + "' failed because timestamp '"
                    + value.getObject().timestamp()
                    + "' was older than the most recent event in the topic");

        default:
            throw new IllegalStateException("Append returned " + result);
        }
    }

    @Override
    public LoadMessageFactory createLoadMessageFactory(final IBytes newBinary) {
        // The view is taken once, so every message type created by this factory reads the same
        // view together with the subscription range and the new binary.
        final TimeSeriesQueryable view = storage.view(getValueDataType());
        return mt -> new TimeSeriesTopicLoadMessages(publishValuesOnly(), view, subscriptionRange, mt, newBinary);
    }

    @Override
    public CompletionStage<EventMetadata> append(
            String principal,
            DataType<?> expectedDataType,
            IBytes value) {

        // Metadata is built inside the supplier lambda, so the sequence and timestamp are read
        // when ValueSupplier calls it, not when append is called.
        final ValueSupplier eventSupplier =
            new ValueSupplier(() -> {
                final EventMetadata metadata = createMetadata(principal);

                return EventImpl.createEvent(metadata, metadata, value);
            });

        return apiUpdate(expectedDataType, eventSupplier);
    }

    @Override
    public CompletionStage<EventMetadata> append(
            final String principal,
            final DataType<?> expectedDataType,
            final IBytes value,
            final long timestamp) {

        // Uses the caller's timestamp; validate rejects it if it is older than the most recent
        // stored event.
        final ValueSupplier eventSupplier =
            new ValueSupplier(() -> {
                final EventMetadata metadata = createMetadata(principal, timestamp);
                return EventImpl.createEvent(metadata, metadata, value);
            });

        return apiUpdate(expectedDataType, eventSupplier);
    }

    @Override
    public CompletionStage<Void> setAsync(final OperationType operationType, final IBytes value) {
        final ValueSupplier eventSupplier = getValueSupplier(value);
        return internalUpdateAsync(operationType, eventSupplier);
    }

    @Override
    protected ValueSupplier getValueSupplier(final IBytes value) {

        // The principal is captured now on the calling thread, while the sequence and timestamp
        // are read only when the supplier runs.
        final String principal = CurrentPrincipal.currentPrincipal().getPrincipal();

        return new ValueSupplier(
            () -> {
                final EventMetadata metadata =
                    createMetadata(principal);

                return EventImpl.createEvent(metadata, metadata, value);
            });
    }

    @Override
    public CompletionStage<EventMetadata> edit(
            final String principal,
            final DataType<?> expectedDataType,
            final IBytes value,
            final long originalSequence,
            final Consumer<EventMetadata> authorisation) {

        // The stored original is looked up by sequence; an unknown sequence completes the stage
        // exceptionally instead of throwing.
        final EventMetadata original = storage.getOriginalEventMetadata(originalSequence);

        if (original == null) {
            return failedFuture(new NoSuchEventException(getPath() + " has no original event with sequence " + originalSequence));
        }

        // The authorisation check gets the original's metadata before any update is queued.
        authorisation.accept(original);

        // The edit gets fresh metadata for itself and keeps the original's metadata, which links
        // it to the event it edits.
        final ValueSupplier eventSupplier =
            new ValueSupplier(() -> EventImpl.createEvent(
                createMetadata(principal),
                original,
                value));

        return apiUpdate(expectedDataType, eventSupplier);
    }

    /**
     * Timestamps events with the current system time.
     */
    private EventMetadataImpl createMetadata(final String principal) {
        return createMetadata(principal, SystemTime.currentTimeMillis());
    }

    /**
     * Each call takes storage.nextSequenceNumber, including the metadata built while translating a
     * delta.
     */
    private EventMetadataImpl createMetadata(final String principal, final long timestamp) {
        return new EventMetadataImpl(
                storage.nextSequenceNumber(),
                timestamp,
                principal);
    }

    @Override
    protected CompletionStage<Void> streamApplyDelta(final OperationType operationType, final IBytes valueDelta) {
        // Deltas are only possible when the value data type has a binary delta type; otherwise the
        // stage fails.
        if (getValueDataType().serializedBinaryDeltaType() == null) {
            return failedFuture(new IncompatibleTopicException(
                "Applying a delta failed because they are not supported by the datatype"));
        }

        // The delta has to be rebased onto the pre-commit event binary, which must already exist.
        final IBytes currentBinary = getPreCommitBinaryValue();
        assert currentBinary != null;
        final IBytes timeseriesDelta =
            translateValueDeltaToTimeseriesDelta(currentBinary, valueDelta);
        return applyDeltaAsync(operationType, timeseriesDelta);
    }

    /**
     * Translate a delta based on the value to one based on the stored format
     *
     * @param currentBinary The binary version of the value being updated
     * @param delta The delta
     * @return A binary delta based on the stored form
     */
    private IBytes translateValueDeltaToTimeseriesDelta(final IBytes currentBinary, final IBytes delta) {
        // The stored event is laid out as a flag byte, sequence, timestamp, author length and
        // author, then the value length and the value. The new delta inserts fresh metadata and
        // either a new length followed by the value delta with its matches shifted past the old
        // header, or, when the value is unchanged, a match of everything after the old metadata.
        final InternalBinaryDelta d = getValueDataType().deltaType(InternalBinaryDelta.class).readDelta(delta);
        final BinaryDeltaParser parser = d.createParser();
        final IBytesOutputStream timeSeriesDelta = IBytesOutputStreamImpl.forThread();
        final IBytesInputStream currentBinaryStream = currentBinary.asInputStream();
        // Reading the metadata leaves the stream at the value length, which
        // calculateValueLengthLength reads next; the order of these two reads matters.
        final int currentMetadataLength = calculateMetadataLength(currentBinaryStream);
        final String principal = CurrentPrincipal.currentPrincipal().getPrincipal();
        final EventMetadata metadata = createMetadata(principal);
        final int encodedMetadataLength = lengthOfEncodedMetadata(metadata);

        try {
            if (d.hasChanges()) {
                final int currentDataLengthLength = calculateValueLengthLength(currentBinaryStream);
                // The new value length is the total of all match and insert lengths in the value
                // delta.
                final int appliedDeltaLength = countLengthLeftInDelta(parser);

                // Add a new value
                BinaryDeltaSerialiser.writeInsertLength(
                    timeSeriesDelta,
                    encodedMetadataLength +
                        EncodedDataCodec.lengthOfEncodedInt32(appliedDeltaLength));
                // The inserted bytes are the new metadata followed by the new value length,
                // matching the insert length written just above.
                writeSerialisedMetadata(timeSeriesDelta, metadata);
                EncodedDataCodec.writeInt32(timeSeriesDelta, appliedDeltaLength);
                // For example, an old header of 12 metadata bytes plus a 1-byte length turns a
                // value match at 3 of length 5 into a match at 16 of length 5.
                writeOffsettedValueDelta(timeSeriesDelta,
                    currentMetadataLength + currentDataLengthLength,
                    parser);
            }
            else {
                // No value changes, just re-add metadata with the new sequence value
                BinaryDeltaSerialiser.writeInsertLength(timeSeriesDelta, encodedMetadataLength);
                writeSerialisedMetadata(timeSeriesDelta, metadata);
                // Keeps the old value length and value by matching every byte after the old
                // metadata.
                BinaryDeltaSerialiser.writeMatch(timeSeriesDelta, currentMetadataLength,
                    currentBinary.length() - currentMetadataLength);
            }
        }
        catch (IOException e) {
            // The thread's output stream is in memory, so an IOException is treated as impossible.
            throw new AssertionError(e);
        }

        // Uses the per-thread output stream, so the result is copied out with toIBytes before
        // returning.
        return timeSeriesDelta.toIBytes();
    }

    /**
     * Write a delta but offset any magnitudes (used to update a time series value when dealing with values)
     *
     * @param out The output stream to write the delta to
     * @param metadataLength The metadata length (used to offset the delta)
     * @param parser Parser to parse the binary delta
     */
    private static void writeOffsettedValueDelta(
        final IBytesOutputStream out,
        final int metadataLength,
        final BinaryDeltaParser parser) {
        // Offset the magnitudes as they will be shifted by the size of the metadata
        while (parser.next(
            (start, length) ->
                BinaryDeltaSerialiser.writeMatch(out, start + metadataLength, length),
            (insert, offset, length) ->
                BinaryDeltaSerialiser.writeInsert(out, insert, offset, length))) {
        }
    }

    /**
     * Count the amount of data left in the delta
     *
     * @param parser The parser for the delta
     * @return The amount of data left in the delta
     */
    private static int countLengthLeftInDelta(BinaryDeltaParser parser) {
        // A one-element array lets the parser callbacks add to the total from inside the lambdas.
        final int valueLength[] = new int[1];
        // Marking and resetting lets writeOffsettedValueDelta walk the same delta again after this
        // count.
        Object mark = parser.mark();

        while (parser.next(
            (start, length) -> valueLength[0] += length,
            (insert, offset, length) -> valueLength[0] += length)) {
        }

        parser.reset(mark);
        return valueLength[0];
    }

    /**
     * Write a serialised version of metadata to an output stream
     *
     * @param out The output stream
     * @param metadata The metadata
     * @throws IOException On IO error writing to the stream
     */
    private static void writeSerialisedMetadata(
        final IBytesOutputStream out,
        final EventMetadata metadata)
            throws IOException{
        // The zero byte marks the metadata as an original, which is the form
        // calculateMetadataLength expects.
        EncodedDataCodec.writeByte(out, (byte) 0); // identifies an original
        EventMetadataImpl.writeMetadata(out, metadata);
    }

    /**
     * Calculate the serialized size of the metadata
     *
     * @param metadata The metadata
     * @return The encoded length of the metadata
     */
    private static int lengthOfEncodedMetadata(final EventMetadata metadata) {
        // Counts the flag byte, the encoded sequence and timestamp, the encoded author length and
        // the author's UTF-8 bytes, the same fields calculateMetadataLength skips.
        final int authorStringLength = FastEncoder.utf8Length(metadata.author());
        return 1 +
            EncodedDataCodec.lengthOfEncodedInt64(metadata.sequence()) +
            EncodedDataCodec.lengthOfEncodedInt64(metadata.timestamp()) +
            EncodedDataCodec.lengthOfEncodedInt32(authorStringLength) +
            authorStringLength;
    }

    /**
     * Calculate the size of the metadata
     *
     * @param input An input stream positioned at the start of the metadata
     */
    private int calculateMetadataLength(IBytesInputStream input) {
        // The metadata length is measured as the bytes consumed, taken from the change in
        // available().
        final int initialLength = input.available();

        try {
            byte isOriginalEvent = EncodedDataCodec.readByte(input);
            assert isOriginalEvent == 0;
            // Skip sequence and timestamp
            EncodedDataCodec.readInt64(input);
            EncodedDataCodec.readInt64(input);

            // Skip the author string
            final int authorLength = EncodedDataCodec.readInt32(input);
            // A skip shorter than the author length means the binary is truncated, which is
            // reported as invalid data.
            final long skipped = input.skip(authorLength);
            if (authorLength != skipped) {
                throw new InvalidDataException("Invalid event metadata, could not read author length for event on topic '" + getPath() + "'");
            }
        }
        catch (IOException e) {
            // should not happen
            throw new AssertionError(e);
        }

        return initialLength - input.available();
    }

    /**
     * Calculate the length of the value header
     *
     * @param input An input stream positioned at the length of the value
     */
    private static int calculateValueLengthLength(IBytesInputStream input) {
        try {
            // Reads the value length and re-encodes it to learn how many bytes its prefix used.
            return EncodedDataCodec.lengthOfEncodedInt32(EncodedDataCodec.readInt32(input));
        }
        catch (IOException e) {
            // should not happen
            throw new AssertionError(e);
        }
    }

    private CompletionStage<EventMetadata> apiUpdate(
            final DataType<?> expectedDataType,
            final ValueSupplier eventSupplier) {

        final DataType<?> valueDataType = getValueDataType();

        // The caller's expected value type must equal the topic's, or the stage fails without
        // updating.
        if (!expectedDataType.equals(valueDataType)) {
            return failedFuture(
                new IncompatibleTopicException(
                    "Expected event data type "
                        + expectedDataType
                        + " but was "
                        + valueDataType
                        + ": " + getPath()));
        }

        // On success the stage completes with the event the supplier built, whose metadata is what
        // callers receive.
        return internalUpdateAsync(OperationType.APPLICATION, eventSupplier)
            .thenApply(x -> eventSupplier.getObject());
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void validate(final ValueSupplier value) throws InvalidDataException {
        Event<IBytes> event = value.getObject();

        // The value is checked by its data type only when the specification asks for it.
        if (getTopicSpecification().validatesValues()) {
            DataType<Object> dt = (DataType<Object>) getValueDataType();
            dt.validate(event.value());
        }

        // A duplicate sequence skips the timestamp check and reaches append, which handles it by
        // topic state.
        if (storage.isDuplicateSequence(event.sequence())) {
            return;
        }
        else if (storage.isInvalidTimestamp(event.timestamp())) {
            // Rejecting old timestamps here stops the update before anything reaches the storage.
            throw new InvalidDataException(
                "Appending to time series topic '"
                    + getPath()
                    + "' failed because timestamp '"
                    + event.timestamp()
                    + "' was older than the most recent event in the topic");
        }
    }

}
