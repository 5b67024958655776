package com.dortaria.diffusion.data;

import static com.dortaria.diffusion.java8.CompletableFutures.failedFuture;
import static com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds.rethrow;
import static com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities.nullCompletedFuture;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.IncompatibleTopicStateException;
import com.dortaria.diffusion.client.features.InvalidUpdateStreamException;
import com.dortaria.diffusion.client.features.NoSuchTopicException;
import com.dortaria.diffusion.client.features.UpdateFailedException;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.command.commands.fetch.SimpleTopicSizeInfo;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.BinaryDeltaType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.multiplexer.server.BroadcastMultiplexerEvent;
import com.dortaria.diffusion.multiplexer.server.LoadMessageFactory;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessage;
import com.dortaria.diffusion.persistence.replication.logging.RecoveryLogger;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.update.UpdateResult;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.utils.latency.LatencyRecorderImpl;

import java.util.EnumSet;
import java.util.Objects;
import java.util.concurrent.CompletionStage;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of a topic which contains any type of data.
 *
 * @param <V> The type of data which this topic contains.
 *
 */
@ThreadSafe
public class UniversalTopicImpl<V> extends ReferenceSourceImpl
    implements UniversalTopic {

    private static final I18nLogger LOG = I18nLogger.getLogger(UniversalTopicImpl.class);

    /**
     * The data types for which null values are supported.
     */
    private static final EnumSet<TopicType> NULL_CAPABLE =
        EnumSet.of(TopicType.DOUBLE, TopicType.INT64, TopicType.STRING);

    private final boolean isReplicated;

    @GuardedBy("this")
    private IBytes preCommitBinaryValue;

    @GuardedBy("this")
    private IBytes binaryValue;

    @GuardedBy("this")
    private int streamInstanceId = 0;
    private final TopicRemovalMonitor topicRemovalMonitor;

    /**
     * Creates a new topic instance.
     *
     * @param path the path
     * @param context the server context
     * @param topicId the topic id
     * @param initialState the state
     * @param isReplicated flag indicating if this is a replicated topic
     * @param specification the specification of the topic
     * @param topicRemovalMonitor the topic removal monitor
     */
    UniversalTopicImpl(
        String path,
        TopicContext context,
        int topicId,
        TopicState initialState,
        boolean isReplicated,
        InternalTopicSpecification<V> specification,
        TopicRemovalMonitor topicRemovalMonitor) {

        super(path, context, topicId, initialState, specification);
        this.isReplicated = isReplicated;
        this.topicRemovalMonitor = Objects.requireNonNull(topicRemovalMonitor, "null topicRemovalMonitor");
    }

    UniversalTopicImpl(
            String path,
            TopicContext context,
            int topicId,
            TopicState initialState,
            boolean isReplicated,
            InternalTopicSpecification<V> specification,
            TopicRemovalMonitor topicRemovalMonitor,
            IBytes initialValue) {

        // Only the pre-commit value is seeded here. The committed value stays null until an update
        // stores it.
        this(path, context, topicId, initialState, isReplicated, specification, topicRemovalMonitor);
        if (getTopicSpecification().retainsValue()) {
            setPreCommitBinaryValue(initialValue);
        }
    }

    @Override
    public final boolean isReplicated() {
        return isReplicated;
    }

    @Override
    public FetchTopicSizeInfo getSizeInfo() {
        synchronized (lock()) {
            // A topic with no stored value reports no size info rather than a size of zero.
            return binaryValue == null ?
                FetchTopicSizeInfo.NO_TOPIC_SIZE_INFO :
                new SimpleTopicSizeInfo(binaryValue.length());
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public final InternalTopicSpecification<V> getTopicSpecification() {
        return (InternalTopicSpecification<V>) super.getTopicSpecification();
    }

    /**
     * @return The data type of the topic.
     */
    protected final DataType<V> getDataType() {
        return getTopicSpecification().getDataType();
    }

    /**
     * Get the latest binary value. This method returns the binary value only if the topic is set to retain the binary
     * value.
     *
     * @return The binary value.
     */
    @Override
    public final IBytes getRetainedBinaryValue() {
        // Returns null for topics that do not retain values, even while a topic view holds a
        // transient value.
        if (getTopicSpecification().retainsValue()) {
            synchronized (lock()) {
                return binaryValue;
            }
        }
        return null;
    }

    @Override
    public final IBytes getBinaryValueForTopicViewEvaluations() {
        // Unlike getRetainedBinaryValue, this also returns the value a non-retaining topic keeps
        // for topic views.
        synchronized (lock()) {
            return binaryValue;
        }
    }

    @Override
    public void onNoTopicViewNeedsValue() {
        // Retaining topics keep their value. Only the transient copy is dropped.
        if (!getTopicSpecification().retainsValue()) {
            setBinaryValue(null);
        }
    }

    /**
     * Records latency for an operation.
     *
     * @param operationType the type of update which triggered this, used to select the target latency stat
     * @param value the new value, used to calculate value size
     */
    private void recordLatency(OperationType operationType, IBytes value) {
        // The recorder is skipped entirely when latency recording is disabled.
        if (LatencyRecorderImpl.ENABLED) {
            getContext().getLatencyRecorder().recordLatency(operationType, getTopicType(), value);
        }
    }

    @Override
    protected void removeFromMetrics(TopicMetrics metrics) {
        super.removeFromMetrics(metrics);
        IBytes v = getRetainedBinaryValue();
        if(v != null) {
            metrics.addBytes(-v.length());
            // Values stored here are never serialized nulls, so normally one value is removed.
            // This mirrors addToMetrics.
            metrics.addValues(isNullValue(v) ? 0 : -1);
        }
    }

    @Override
    protected void addToMetrics(TopicMetrics metrics) {
        super.addToMetrics(metrics);
        IBytes v = getRetainedBinaryValue();
        if(v != null) {
            metrics.addBytes(v.length());
            metrics.addValues(isNullValue(v) ? 0 : 1);
        }
    }

    /**
     * Performs an operation for each multiplexer on which this topic is loaded.
     *
     * @param event the event to be passed to the broadcast
     */
    private void forEachMultiplexer(BroadcastMultiplexerEvent event) {
        getContext().getMultiplexerManager().broadcast(event);
    }

    /**
     * @param value the new value
     */
    final void setBinaryValue(IBytes value) {
        synchronized (lock()) {
            // Serialized nulls are stored as null, so a null binaryValue is the single "no value"
            // state for every type.
            this.binaryValue = isNullValue(value) ? null : value;
        }
    }

    /**
     * Store the pre-commit value of this topic.
     *
     * Access to this method needs to be filtered to limit storage to only those
     * topics that require it. Do not automatically store a value for every topic
     * in {@linkplain #isReplicated() replicated namespaces}.
     *
     * @param value The new value.
     *
     * @see #preCommitBinaryValue
     * @see #getPreCommitBinaryValue
     */
    final void setPreCommitBinaryValue(IBytes value) {
        synchronized (lock()) {
            this.preCommitBinaryValue = isNullValue(value) ? null : value;
        }
    }

    /**
     * Updates the bytes and values metric, based on the current and new value of the topic.
     *
     * @param newBytes the new binary value of the topic
     */
    protected void updateBytesAndValuesMetrics(IBytes newBytes) {
        // Reads the current binaryValue, so it must run before setBinaryValue and with the lock
        // held. If the value goes from null to 14 bytes, that adds 14 bytes and 1 value. Going
        // from 10 to 14 bytes adds 4 bytes and no value. Going from 10 bytes to null adds -10
        // bytes and -1 value.
        final boolean isCurrentlyNull = isNullValue(binaryValue);
        final boolean willBeNull = isNullValue(newBytes);

        final TopicMetrics topicMetrics = getTopicMetrics();

        if (isCurrentlyNull) {
            if (!willBeNull) {
                topicMetrics.addBytes(newBytes.length());
                topicMetrics.addValues(1);
            }
        }
        else if (willBeNull) {
            topicMetrics.addBytes(-binaryValue.length());
            topicMetrics.addValues(-1);
        }
        else {
            // Widening to long before subtracting keeps the difference of two large lengths from
            // overflowing int.
            topicMetrics.addBytes(newBytes.length() - (long) binaryValue.length());
        }
    }

    /**
     * Publish a new value. This publishes to both subscribers and replicas.
     *
     * @param messageSourceFactory a factory to create message sources
     */
    protected final void publishValueUpdate(LoadMessageFactory messageSourceFactory) {
        forEachMultiplexer(state -> state.publishValue(this, messageSourceFactory));
    }

    /**
     * Publish a new value to only replicas.
     *
     * @param messageSourceFactory a factory to create message sources
     */
    protected final void publishValueToReplicas(LoadMessageFactory messageSourceFactory) {
        forEachMultiplexer(state -> state.publishValueToReplicas(this, messageSourceFactory));
    }

    /**
     * Calculate a difference between two Binary values.
     *
     * @param v1 the first value.
     * @param v2 the second value.
     */
    private void diff(
        Bytes v1,
        Bytes v2,
        Runnable onNoChange,
        Consumer<IBytes> onDelta,
        Runnable onDeltaTooExpensive) {

        DeltaType<Bytes, BinaryDelta> binaryDeltaType = getDataType().serializedBinaryDeltaType();
        diff(binaryDeltaType, getPath(), v1, v2, onNoChange, onDelta, onDeltaTooExpensive);
    }

    /**
     * Update in memory state of the topic with a new binary value.
     * This method updates the binary metrics and stores the value, provided the topic value is retained,
     * or stores the value only if any topic view needs it.
     *
     * @param binary the new binary value.
     */
    private void storeValue(IBytes binary) {
        // Only the committed value is set here, because the async paths set the pre-commit value
        // earlier. Non-retaining topics skip metrics and keep the value only while a topic view
        // needs it.
        assertThreadHoldsLock();

        if (!getTopicSpecification().retainsValue()) {
            if (topicViewNeedsValue()) {
                setBinaryValue(binary);
            }
        } else {
            updateBytesAndValuesMetrics(binary);
            setBinaryValue(binary);
        }
    }

    /**
     * Stores the new value and evaluates topic views for the update.
     * This method synchronizes with the same lock of the topic.
     *
     * @param oldValue Old binary value before the change.
     * @param newBinary New binary value after the change.
     * @param delta Initial delta or null for a new value.
     */
    private void storeValueAndEvaluateTopicViews(IBytes oldValue, IBytes newBinary, IBytes delta) {
        // This runs from recovery-log after-actions, so it takes the topic lock itself. The old
        // value must come from the caller: by now the pre-commit value may already reflect a later
        // update.
        synchronized (lock()) {
            storeValue(newBinary);
            //NB: it is not safe to use getPreCommitBinaryValue() at this point, because it might have already
            //been updated
            evaluateTopicViewsOnUpdate(
                null,
                oldValue,
                delta,
                newBinary);
        }
    }

    /**
     * This method sets the new pre-commit and post-commit value of the topic to the given new pre-commit value.
     * In case the topic is not set to retain its value it will keep the value in memory only if a topic view
     * needs it. That value is discarded by calling {@link #onNoTopicViewNeedsValue()}; this method does not
     * do this automatically.
     *
     * @param binary The new pre-commit and post-commit value.
     */
    private void storePreAndPostCommitValues(IBytes binary) {
        // Sets both values at once for synchronous paths, where logging has already completed.
        // Non-retaining topics keep only a transient value, which is cleared later by
        // onNoTopicViewNeedsValue.
        assertThreadHoldsLock();

        if (!getTopicSpecification().retainsValue()) {
            if (topicViewNeedsValue()) {
                setBinaryValue(binary);
            }
        } else {
            updateBytesAndValuesMetrics(binary);
            setPreCommitBinaryValue(binary);
            setBinaryValue(binary);
        }
    }

    /**
     * Store the pre-commit value if the topic retains its value.
     *
     * @param binary The new binary value.
     */
    protected final void storePreCommitBinaryValue(IBytes binary) {
        if (getTopicSpecification().retainsValue()) {
            setPreCommitBinaryValue(binary);
        }
    }

    /**
     * Construct an implementation of {@link ValuePublisher} appropriate to the configuration of the topic.
     *
     * @param suppliedValue a supplier which provides the new binary value.
     * @return A publisher for the new value.
     */
    protected ValuePublisher createValuePublisher(
            ValueSupplier suppliedValue) {

        // The binary is resolved when the publisher is created, not when it runs. A publisher run
        // later in an after-action therefore publishes this update's value.
        final IBytes newBinary = suppliedValue.getBinary();
        return () -> {
            // Non-retaining topics publish without storing state, and a null value on a retaining
            // topic is published as a value removal. Only the remaining case builds a full load
            // message.
            if (!getTopicSpecification().retainsValue()) {
                forEachMultiplexer(state -> state.publishValueStateless(this, newBinary));
            }
            else if (isNullValue(newBinary)) {
                forEachMultiplexer(state -> state.publishValueRemoveValue(this, newBinary));
            }
            else {
                publishValueUpdate(createLoadMessageFactory(newBinary));
            }
        };
    }

    /**
     * Construct an implementation of {@link DeltaPublisher} appropriate to the configuration of the topic.
     *
     * @param supplier a supplier which can provide the new binary value
     * @return A publisher for a delta update.
     */
    protected DeltaPublisher createDeltaPublisher(ValueSupplier supplier) {
        return delta -> {
            // Resolved lazily, when the delta is published. Deltas are never published for a null
            // value, which the assert checks.
            IBytes newBinary = supplier.getBinary();
            assert !isNullValue(newBinary);
            final LoadMessageFactory loadMessageFactory = createLoadMessageFactory(newBinary);
            publishDeltaUpdate(loadMessageFactory, delta);
        };
    }

    @Override
    public final boolean isNullValue(IBytes binary) {
        // && binds tighter than ||, so a serialized null counts as no value only for the
        // null-capable types. A null reference always counts.
        return binary == null || supportsNullValues() && binary.equals(getDataType().toBytes(null));
    }

    /**
     * Publish a delta.
     *  @param loadMessageFactory factory for the value if required
     * @param delta the delta
     */
    protected final void publishDeltaUpdate(
        LoadMessageFactory loadMessageFactory,
        IBytes delta) {
        // In CLUSTER state, subscribers get the delta while replicas are sent the full value.
        if (getTopicState() == TopicState.CLUSTER) {
            forEachMultiplexer(
                state ->
                    state.publishDeltaToSubscribersValueToReplicas(this, loadMessageFactory, delta));
        }
        else {
            forEachMultiplexer(
                state ->
                    state.publishDelta(this, loadMessageFactory, delta));
        }
    }

    /**
     * This method returns the more recent state of the topic value which may not be fully committed in the
     * replication history log yet.
     */
    @Override
    public final IBytes getPreCommitBinaryValue() {
        // The pre-commit value is only consistent under the topic lock.
        assertThreadHoldsLock();
        return preCommitBinaryValue;
    }

    /**
     * Asserts the current thread holds the topic lock. Should be used to assure it is safe to call methods
     * like {@link #getPreCommitBinaryValue() getPreCommitBinaryValue} and
     * {@link #storePreAndPostCommitValues(IBytes) storePreAndPostCommitValues}.
     * The check only runs when assertions are enabled.
     */
    protected final void assertThreadHoldsLock() {
            // Without -ea this check does nothing.
            assert Thread.holdsLock(lock()) : "has lock for " + this;
    }

    /**
     * @return the topic removal monitor
     */
    @Override
    public final TopicRemovalMonitor getTopicRemovalMonitor() {
        return topicRemovalMonitor;
    }

    /**
     * Get the precommit binary value for generating a delta. If {@link #preCommitBinaryValue} is null and
     * the topic type supports null values, use the binary representation of {@code null}
     * instead of {@code preCommitBinaryValue} for delta calculation only.
     * This gives partial support for (de)serialising deltas for {@link DataType datatypes} that support
     * {@code null} values where no value has yet been explicitly set.
     *
     * @return the precommit binary value
     */
    private IBytes getPreCommitBinaryValueForDeltaCalculation() {
        IBytes v = getPreCommitBinaryValue();
        // For DOUBLE, INT64 and STRING topics that have never been set, deltas apply against the
        // serialized null. This lets a first delta succeed where other types would report that
        // there is no value.
        if(v == null && supportsNullValues()) {
            return valueToIBytes(null);
        }
        else {
            return v;
        }
    }

    /**
     * Perform additional validation of the given value. This method is called before a new value or the result
     * of a delta is applied.
     * <p/>
     * This implementation checks that the value is valid for the data type.
     *
     * @param value the new value.
     * @throws InvalidDataException if the value is not valid for the data type.
     */
    protected void validate(ValueSupplier value)
    throws InvalidDataException {
        if (getTopicSpecification().validatesValues()) {
            getDataType().validate(value.getBinary());
        }
    }

    @Override
    public LoadMessageFactory createLoadMessageFactory(IBytes newBinary) {
        return (mt) -> new TopicLoadMessage(mt, newBinary);
    }

    /**
     * Store an initial value for this topic.
     *
     * @param operationType Type of operation that will be used to transition the state.
     * @param initialBinary Initial binary value.
     */
    @Override
    public void storeInitialValue(OperationType operationType, IBytes initialBinary) {
        synchronized(lock()) {
            final TopicState oldState = getTopicState();
            final TopicState nextState = oldState.nextOnUpdate(operationType);

            // A REPLICA initial value must move REPLICA to REPLICA_UPDATED. Any other operation
            // must leave the state unchanged.
            if (operationType == OperationType.REPLICA) {
                assert oldState == TopicState.REPLICA && nextState == TopicState.REPLICA_UPDATED : this;
                setTopicState(nextState);
            }
            else {
                assert oldState == nextState : this;
            }

            storeValue(initialBinary);
            recordValueUpdate(initialBinary);
            recordLatency(operationType, initialBinary);
        }

        // Called after the lock is released.
        getTopicRemovalMonitor().onUpdate();
    }

    @Override
    public final void publishInitialStatelessValue(IBytes initialBinary) {
        // Time series topics must not use this path.
        assert !(this instanceof TimeSeriesTopicImpl) : this;

        synchronized (lock()) {
            createValuePublisher(new ValueSupplier(initialBinary)).publishValue();
            evaluateTopicViewsOnUpdate(
                null,
                null,
                null,
                initialBinary);
        }
    }

    @Override
    public final void storeAndPublishInitialValue(OperationType operationType, IBytes initialBinary) {
        synchronized (lock()) {
            storeInitialValue(operationType, initialBinary);
            createValuePublisher(new ValueSupplier(initialBinary)).publishValue();
            evaluateTopicViewsOnUpdate(null, null, null, initialBinary);
        }
    }

    /**
     * Perform an update.
     *
     * @param operationType Type of operation that will be used to transition the state.
     * @param newBinary New value.
     *
     * @return the result of the updated attempt
     */
    @Override
    public final UpdateResult internalUpdate(
        OperationType operationType,
        IBytes newBinary) {
        return internalUpdate(operationType, new ValueSupplier(newBinary));
    }

    protected final UpdateResult internalUpdate(
        OperationType operationType,
        ValueSupplier value) {

        final UpdateResult updateResult;
        synchronized(lock()) {
            updateResult = setValue(operationType, value);
            // The stream id changes inside the same lock as the update, so no stream write can
            // slip in between.
            maybeInvalidateOtherStream(updateResult);
        }
        return updateResult;
    }

    @Override
    public final CompletionStage<Void> updateAsync(
            OperationType operationType,
            IBytes newBinary) {

        return internalUpdateAsync(operationType, new ValueSupplier(newBinary));
    }

    protected final CompletionStage<Void> internalUpdateAsync(
            OperationType operationType,
            ValueSupplier value) {

        CompletionStage<Void> updateResult;
        synchronized(lock()) {
            updateResult = setValueAsync(operationType, value);
            maybeInvalidateOtherStream(updateResult);
        }
        return updateResult;
    }

    /**
     * Set the value to the new value.
     *
     * @param operationType Type of operation that will be used to transition the state.
     * @param value New value.
     *
     * @return result of the update
     */
    private UpdateResult setValue(
        OperationType operationType,
        ValueSupplier value) {

        try {
            if (isRemoved()) {
                return UpdateResult.fromErrorReason(
                    ErrorReasonException.MISSING_TOPIC,
                    "Topic does not exist."
                );
            }

            final TopicState currentState = getTopicState();
            final TopicState nextState = currentState.nextOnUpdate(operationType);
            // A null next state means the operation is not allowed in the current state.
            if (nextState == null) {
                final I18nLogger.Translation message =
                    I18nUtils.formatMessage(
                        "TOPIC_UPDATE_INCOMPATIBLE_STATE_UPDATE",
                        this,
                        currentState,
                        operationType
                    );
                LOG.warn(message);
                return UpdateResult.fromErrorReason(
                    ErrorReason.INCOMPATIBLE_STATE,
                    message.getText()
                );
            }

            validate(value);

            completeUpdate(operationType, value, currentState, nextState);

            return UpdateResult.SUCCESS;
        }
        catch (NotPartitionOwnerException ex) {
            // The update is rejected as a repartition. This is logged at debug only.
            LOG.debug("Update when not partition owner", ex);
            return UpdateResult.fromErrorReason(
                ErrorReason.CLUSTER_REPARTITION,
                "Update failed because server is not the partition owner.");

        }
        catch (InvalidDataException ex) {
            final String message = logUpdateFailed(ex);
            return UpdateResult.fromErrorReason(ErrorReasonException.UPDATE_FAILED, message);
        }
    }

    private CompletionStage<Void> setValueAsync(
            OperationType operationType,
            ValueSupplier value) {

        try {
            if (isRemoved()) {
                return failedFuture(new NoSuchTopicException("Topic does not exist."));
            }

            final TopicState currentState = getTopicState();
            final TopicState nextState = currentState.nextOnUpdate(operationType);
            if (nextState == null) {
                final I18nLogger.Translation message =
                    I18nUtils.formatMessage(
                        "TOPIC_UPDATE_INCOMPATIBLE_STATE_UPDATE",
                        this,
                        currentState,
                        operationType
                    );

                // Incompatible-state updates during file or cluster recovery are logged at debug;
                // all others are logged at warn.
                if (operationType == OperationType.FILE_RECOVERY ||
                        operationType == OperationType.CLUSTER_RECOVERY) {
                    LOG.debug(message);
                } else {
                    LOG.warn(message);
                }
                return failedFuture(new IncompatibleTopicStateException(message.getText()));
            }

            validate(value);

            return completeUpdateAsync(operationType, value, currentState, nextState);
        }
        catch (InvalidDataException ex) {
            final String message = logUpdateFailed(ex);
            return failedFuture(new UpdateFailedException(message));
        }
    }

    private String logUpdateFailed(InvalidDataException ex) {
        final I18nLogger.Translation message =
            I18nUtils.formatMessage(
                "TOPIC_UPDATE_FAILED",
                getTopicType(),
                getPath(),
                getDataType().getTypeName(),
                ex.getMessage()
            );
            LOG.warn(message);
        return message.getText();
    }

    private void completeUpdate(
        OperationType operationType,
        ValueSupplier value,
        TopicState currentState,
        TopicState nextState)
        throws NotPartitionOwnerException {

        final IBytes currentBinary = getPreCommitBinaryValue();
        final IBytes newBinary = value.getBinary();

        // With no pre-commit value, a null update on a retaining topic changes nothing and is
        // treated as the same value. Any other value is a new value with no old value to diff
        // against.
        if (currentBinary == null) {
            // No previous pre-commit value
            if (getTopicSpecification().retainsValue() && isNullValue(newBinary)) {
                completeUpdateSameValue(operationType, currentState, nextState, newBinary);
            }
            else {
                completeUpdateNewValue(operationType, currentState, nextState, null, value);
            }
        }
        else if (publishValuesOnly() || suppressDeltaCalculation(operationType, currentState)) {
            if (currentBinary.equalBytes(newBinary)) {
                completeUpdateSameValue(operationType, currentState, nextState, newBinary);
            }
            else {
                // a delta per se has not failed, but computing one has not been attempted
                completeUpdateNewValue(
                    operationType,
                    currentState,
                    nextState,
                    currentBinary,
                    value);
            }
        }
        else {
            // rethrow lets the checked NotPartitionOwnerException pass out through the Runnable
            // and Consumer callbacks to setValue's handler.
            diff(currentBinary, newBinary,
                rethrow(() -> {
                    completeUpdateSameValue(operationType, currentState, nextState, newBinary);
                }),
                rethrow((deltaBytes) -> {
                    completeValueUpdateWhichProducesDelta(operationType, currentState, nextState, currentBinary, value, deltaBytes);
                }),
                rethrow(() -> {
                    completeUpdateNewValue(operationType,
                        currentState,
                        nextState,
                        currentBinary,
                        value);
                }));
        }
    }

    private CompletionStage<Void> completeUpdateAsync(
            OperationType operationType,
            ValueSupplier value,
            TopicState currentState,
            TopicState nextState) throws InvalidDataException {

        final IBytes currentBinary = getPreCommitBinaryValue();
        final IBytes newBinary = value.getBinary();

        if (currentBinary == null) {
            // No previous pre-commit value
            if (getTopicSpecification().retainsValue() && isNullValue(newBinary)) {
                return completeUpdateSameValueAsync(operationType, currentState, nextState, newBinary);
            }
            return completeUpdateNewValueAsync(operationType, currentState, nextState, null, value);
        }

        if (publishValuesOnly() || suppressDeltaCalculation(operationType, currentState)) {
            if (currentBinary.equalBytes(newBinary)) {
                return completeUpdateSameValueAsync(operationType, currentState, nextState, newBinary);
            }
            return completeUpdateNewValueAsync(operationType, currentState, nextState, currentBinary, value);
        }

        return diffWithResult(currentBinary, newBinary,
            () -> completeUpdateSameValueAsync(operationType, currentState, nextState, newBinary),
            (deltaBytes) ->
                completeValueUpdateWhichProducesDeltaAsync(
                    operationType, currentState, nextState, currentBinary, value, deltaBytes),
            () -> completeUpdateNewValueAsync(operationType, currentState, nextState, currentBinary, value)
        );
    }

    private static boolean suppressDeltaCalculation(
            OperationType operationType,
            TopicState currentState) {
        switch (operationType) {
            // Recovery and fanout updates never compute a delta.
            case FILE_RECOVERY:
            case CLUSTER_RECOVERY:
            case FANOUT:
                return true;
            case REPLICA:
                // For REPLICA updates, deltas are skipped only once the topic has already reached
                // REPLICA_UPDATED. An update that promotes from REPLICA still computes a diff.
                return currentState == TopicState.REPLICA_UPDATED;
        }
        return false;
    }

    private void completeUpdateNewValue(
        OperationType operationType,
        TopicState oldState,
        TopicState nextState,
        IBytes oldValue,
        ValueSupplier value)
        throws NotPartitionOwnerException {

        // Promotion runs before logging so its mapping record reaches the recovery log ahead of
        // the value record.
        maybePromoteForValue(operationType, oldState, nextState);

        final IBytes newBinary = value.getBinary();
        if (getTopicSpecification().retainsValue()) {
            logValue(operationType, newBinary);
        }
        storePreAndPostCommitValues(newBinary);
        createValuePublisher(value).publishValue();
        evaluateTopicViewsOnUpdate(
            null,
            oldValue,
            null,
            newBinary
        );
        afterUpdate(operationType, newBinary);
    }

    private CompletionStage<Void> completeUpdateNewValueAsync(
            OperationType operationType,
            TopicState oldState,
            TopicState nextState,
            IBytes oldValue,
            ValueSupplier value) {

        maybePromoteForValue(operationType, oldState, nextState);

        final IBytes newBinary = value.getBinary();
        // The pre-commit value changes immediately so later updates diff against it. The committed
        // value, publication and topic views wait in the after-action until the log accepts the
        // update.
        storePreCommitBinaryValue(newBinary);

        final ValuePublisher valuePublisher = createValuePublisher(value);

        final Runnable afterAction = () -> {
            valuePublisher.publishValue();
            storeValueAndEvaluateTopicViews(oldValue, newBinary, null);
            afterUpdate(operationType, newBinary);
        };

        if (getTopicSpecification().retainsValue()) {
            return logValueAsync(operationType, newBinary, afterAction);
        }

        // Non-retaining topics log nothing, but the after-action is still queued in log order so
        // it cannot overtake earlier logged updates. The caller sees success at once.
        getContext().getRecoveryLogger().executeInAfterActionOrderAsync(
                operationType,
                this,
                afterAction);

        return nullCompletedFuture();
    }

    private CompletionStage<Void> logValueAsync(
            OperationType operationType, IBytes newBinary, Runnable afterAction) {

        return getContext().getRecoveryLogger()
                .updateValueAsync(
                        operationType,
                        this,
                        newBinary,
                        afterAction);
    }

    private void afterUpdate(
            OperationType operationType,
            IBytes newBinary) {

        recordValueUpdate(newBinary);
        recordLatency(operationType, newBinary);
        getTopicRemovalMonitor().onUpdate();
    }

    private void afterValueUpdateWhichProducesDelta(
            OperationType operationType, IBytes newBinary, IBytes delta) {

        recordValueUpdate(newBinary, delta);
        recordLatency(operationType, newBinary);
        getTopicRemovalMonitor().onUpdate();
    }

    private void afterDeltaUpdate(
            IBytes newBinary,
            IBytes delta) {

        recordDeltaUpdate(newBinary, delta);
        getTopicRemovalMonitor().onUpdate();
    }

    private void completeUpdateSameValue(
        OperationType operationType, TopicState oldState, TopicState nextState, IBytes newBinary) {

        maybePromoteForValue(operationType, oldState, nextState);
        // A replicated topic recovered into the cluster republishes its value to the replicas
        if (isReplicated() && operationType == OperationType.CLUSTER_RECOVERY) {
            assert nextState == TopicState.CLUSTER: nextState;
            if (isNullValue(newBinary)) {
                publishValueToReplicas(createLoadMessageFactory(newBinary));
            }
            else {
                forEachMultiplexer(state -> state.republishValueToReplicas(this));
            }
        }
        recordValueUpdateSameValue(newBinary);
        recordLatency(operationType, newBinary);
        getTopicRemovalMonitor().onUpdate();
    }

    private CompletionStage<Void> completeUpdateSameValueAsync(
            OperationType operationType,
            TopicState oldState,
            TopicState nextState,
            IBytes newBinary) {

        completeUpdateSameValue(operationType, oldState, nextState, newBinary);

        return nullCompletedFuture();
    }

    private void completeValueUpdateWhichProducesDelta(
            OperationType operationType,
            TopicState oldState,
            TopicState nextState,
            IBytes oldValue, ValueSupplier value,
            IBytes delta) throws NotPartitionOwnerException {

        maybePromoteThenLogDelta(operationType, oldState, nextState, delta);

        final IBytes newBinary = value.getBinary();
        storePreAndPostCommitValues(newBinary);

        createDeltaPublisher(value).publishDelta(delta);

        evaluateTopicViewsOnUpdate(
                null,
                oldValue,
                delta,
                newBinary);

        afterValueUpdateWhichProducesDelta(operationType, newBinary, delta);
    }

    private CompletionStage<Void> completeValueUpdateWhichProducesDeltaAsync(
            OperationType operationType,
            TopicState oldState,
            TopicState nextState,
            IBytes oldValue,
            ValueSupplier value,
            IBytes delta) {

        final IBytes newBinary = value.getBinary();
        storePreCommitBinaryValue(newBinary);

        final DeltaPublisher deltaPublisher = createDeltaPublisher(value);
        return maybePromoteThenLogDeltaAsync(
                operationType, oldState, nextState, delta,
                () -> {
                    deltaPublisher.publishDelta(delta);
                    storeValueAndEvaluateTopicViews(oldValue, newBinary, delta);
                    afterValueUpdateWhichProducesDelta(operationType, newBinary, delta);
                });
    }

    private void logPromotion(TopicState oldState, OperationType operationType) {
        switch (operationType) {
        case CLUSTER_RECOVERY:
        case APPLICATION:
            assert getTopicState() == TopicState.APPLICATION: this;
            break;
        case REPLICA:
            assert oldState == TopicState.REPLICA && getTopicState() == TopicState.REPLICA_UPDATED: this;
            break;
        // Only CLUSTER_RECOVERY, APPLICATION and REPLICA updates may change state. Anything else
        // throws whether or not assertions are enabled.
        default:
            throw new AssertionError("Unexpected operationType " + operationType + " for update to " + this);
        }
        // A topic promoted out of FILE state must not be replicated.
        assert oldState != TopicState.FILE || !isReplicated(): this;

        getContext().getRecoveryLogger().addMappingRecord(
                operationType, oldState, this);
    }

    private void logValue(OperationType operationType, IBytes binary) throws NotPartitionOwnerException {
        getContext().getRecoveryLogger().updateValue(
                operationType,
                this,
                binary);
    }

    // CHECKSTYLE:OFF
    private void maybePromoteForValue(
            OperationType operationType, TopicState oldState, TopicState nextState) {

        // An unchanged state writes no mapping record.
        if (oldState != nextState) {
            // The state is set before logPromotion, whose assertions check that getTopicState()
            // already holds the new state.
            setTopicState(nextState);
            logPromotion(oldState, operationType);
        }
    }

    private void maybePromoteThenLogDelta(
            OperationType operationType, TopicState oldState, TopicState nextState, IBytes delta)
            throws NotPartitionOwnerException {

        final TopicContext context = getContext();
        final RecoveryLogger recoveryLogger = context.getRecoveryLogger();
        maybePromoteForValue(operationType, oldState, nextState);
        recoveryLogger.updateDelta(
                operationType,
                this,
                delta);
    }

    private CompletionStage<Void> maybePromoteThenLogDeltaAsync(
            OperationType operationType, TopicState oldState, TopicState nextState, IBytes delta,
            Runnable afterAction) {

        final RecoveryLogger recoveryLogger = getContext().getRecoveryLogger();
        maybePromoteForValue(operationType, oldState, nextState);
        return recoveryLogger.updateDeltaAsync(
                operationType,
                this,
                delta,
                afterAction);
    }
    // CHECKSTYLE:ON

    /**
     * Apply a one-way delta to this topic. Will not be a delta if datatypes is not set or the
     * resulting delta is too expensive.
     *
     * @param operationType Type of operation that will be used to transition the state.
     * @param delta Bytes representing a diff.
     *
     * @return the result of the updated attempt
     */
    @Override
    public final UpdateResult internalApplyDelta(OperationType operationType, IBytes delta) {

        UpdateResult response;
        synchronized (lock()) {
            response = applyDelta(operationType, delta);
            maybeInvalidateOtherStream(response);
        }
        return response;
    }

    /**
     * Apply a one-way delta to this topic. Will not be a delta if datatypes is not set or the
     * resulting delta is too expensive.
     * <p/>
     * Return the new value to reduce race conditions.
     *
     * @param operationType Type of operation that will be used to transition the state.
     * @param delta Bytes representing a diff.
     *
     * @return the new value, or {@code null} if no value was set
     */
    @Override
    public final CompletionStage<IBytes> applyPatchDelta(
            OperationType operationType, IBytes delta) {

        // Callers must hold the topic lock, because maybeInvalidateOtherStream and
        // getPreCommitBinaryValue both assert it. Patches compare results with equals rather than
        // identity, and they accept any state transition that nextOnUpdate defines (non-null).
        // Plain deltas require the state to stay the same.
        CompletionStage<Void> result = applyDeltaAsync(
                operationType, delta,
                Objects::equals,
                (x, y) -> y != null);
        maybeInvalidateOtherStream(result);

        // Read under the lock now rather than inside thenApply, so the caller gets the value this
        // delta produced and not one from a later update. For a topic that does not retain its
        // value the pre-commit value is not updated, so this is whatever was there before.
        IBytes newValue = getPreCommitBinaryValue();
        return result.thenApply((x) -> newValue);
    }

    private boolean supportsNullValues() {
        return supportsNullValues(getTopicType());
    }

    /**
     * Does this data type support {@code null} values?
     *
     * @param type the data type
     *
     * @return {@code true} if {@code null} values are supported
     */
    static boolean supportsNullValues(final TopicType type) {
        return NULL_CAPABLE.contains(type);
    }

    /**
     * Publishes a value update.
     */
    @FunctionalInterface
    protected static interface ValuePublisher {
        void publishValue();
    }

    @FunctionalInterface
    protected static interface DeltaPublisher {
        void publishDelta(IBytes delta);
    }

    /**
     * Supplies a value in object or binary form, converting lazily between the two and caching the result.
     *
     */
    @ThreadSafe
    protected final class ValueSupplier {
        /**
         * Volatile so a supplier swapped in after conversion is seen by other threads. Two threads
         * racing on first use may both convert.
         */
        private volatile Supplier<V> objectSource;
        private volatile Supplier<IBytes> binarySource;

        /**
         * Constructor for a value that starts with a binary source.
         *
         * @param binary the binary source
         */
        ValueSupplier(IBytes binary) {
            this.binarySource = () -> binary;
            this.objectSource = objectSourceFromBinary();
        }

        /**
         * Constructor for a value that starts with an object source.
         *
         * @param objectFactory the object source
         */
        ValueSupplier(Supplier<V> objectFactory) {
            this.objectSource =
                () -> {
                    V v = objectFactory.get();
                    // Replaces itself so the factory runs at most once per thread that sees the
                    // cached supplier.
                    objectSource = () -> v;
                    return v;
                };
            this.binarySource = binarySourceFromObject();
        }

        /**
         * @return the object
         * @throws InvalidDataException if binary is unwrapped and invalid
         */
        V getObject() throws InvalidDataException {
            return objectSource.get();
        }

        /**
         * @return the binary
         */
        IBytes getBinary() {
            return binarySource.get();
        }

        private Supplier<V> objectSourceFromBinary() {
            return () -> {
                // The binary is parsed only when first asked for, so invalid data is reported by
                // getObject.
                V v = getDataType().readValue(getBinary());
                objectSource = () -> v;
                return v;
            };
        }

        private Supplier<IBytes> binarySourceFromObject() {
            return () -> {
                IBytes b = valueToIBytes(getObject());
                binarySource = () -> b;
                return b;
            };
        }

    }

    /**
     * Create a new stream instance id.
     */
    @Override
    public final UpdateStreamId createUpdateStream(
        int partitionId,
        int streamGeneration) {
        UpdateStreamId id;
        synchronized (lock()) {
            // Incrementing before building the id gives the new stream a fresh instance id and
            // invalidates every stream issued earlier. For example, if the id was 3, the new
            // stream gets 4 and a holder of 3 is rejected from then on.
            incrementStreamId();
            id = isReplicated() ?
                new UpdateStreamId(getTopicId(), streamInstanceId, partitionId, streamGeneration) :
                new UpdateStreamId(getTopicId(), streamInstanceId);
        }
        return id;
    }

    /**
     * Test that the stream instance id is valid.
     *
     * @param expectedStreamId the expected stream instance.
     * @return true if current id matches.
     */
    @Override
    public final boolean isStreamValid(UpdateStreamId expectedStreamId) {
        boolean valid;
        synchronized (lock()) {
            // Only the topic id and instance id are compared. The partition id and generation
            // carried by replicated ids play no part here.
            valid = getTopicId() == expectedStreamId.getTopicId()
                && streamInstanceId == expectedStreamId.getInstanceId();
        }
        return valid;
    }

    @Override
    public final CompletionStage<Void> internalStreamSetValue(
        OperationType operationType,
        UpdateStreamId expectedStreamId,
        IBytes byteValue) {
        synchronized (lock()) {
            // isStreamValid takes the same lock again, which is allowed because the lock is
            // re-entrant.
            if (!isStreamValid(expectedStreamId)) {
                return failedFuture(
                    new InvalidUpdateStreamException("Update was not applied because update stream is invalid."));
            }

            // On success the stream id is left unchanged, so the calling stream stays valid.
            CompletionStage<Void> updateResult = setValueAsync(operationType, getValueSupplier(byteValue));
            maybeInvalidateThisStream(updateResult);

            return updateResult;
        }
    }

    protected ValueSupplier getValueSupplier(IBytes value) {
        return new ValueSupplier(value);
    }

    @Override
    public final CompletionStage<Void> internalStreamApplyDelta(
        OperationType operationType,
        UpdateStreamId expectedStreamId,
        IBytes delta) {
        synchronized (lock()) {
            if (!isStreamValid(expectedStreamId)) {
                return failedFuture(
                    new InvalidUpdateStreamException("Delta was not applied because update stream is invalid."));
            }

            CompletionStage<Void> result = streamApplyDelta(operationType, delta);
            maybeInvalidateThisStream(result);

            return result;
        }
    }

    @Override
    public void rollbackUncommittedUpdates() {
        assertThreadHoldsLock();
        // Discards uncommitted pre-commit state by resetting it to the last committed retained
        // value, which is null for topics that do not retain values. The stream id is bumped so
        // streams that wrote those updates are no longer valid.
        setPreCommitBinaryValue(getRetainedBinaryValue());
        incrementStreamId();
    }

    /**
     * Apply a delta received through an update stream.
     * <p/>
     * @param operationType Type of operation that will be used to transition the state.
     * @param delta Bytes representing a diff.
     */
    protected CompletionStage<Void> streamApplyDelta(OperationType operationType, IBytes delta) {
        return applyDeltaAsync(operationType, delta);
    }

    protected final UpdateResult applyDelta(
        OperationType operationType,
        IBytes delta) {
        DeltaType<Bytes, BinaryDelta> binaryDeltaType = getDataType().serializedBinaryDeltaType();
        // Data types without a binary delta type reject every delta.
        if (binaryDeltaType == null) {
            return UpdateResult.fromErrorReason(
                ErrorReasonException.INCOMPATIBLE_UPDATE,
                "Applying a delta failed because they are not supported by the datatype"
            );
        }

        if (isRemoved()) {
            return UpdateResult.fromErrorReason(
                ErrorReasonException.MISSING_TOPIC,
                "Delta was not applied because the topic has been removed"
            );
        }

        // Without a base value a delta cannot be applied, except for null-capable types, which use
        // the serialized null.
        final IBytes currentBinary = getPreCommitBinaryValueForDeltaCalculation();
        if (currentBinary == null) {
            return UpdateResult.fromErrorReason(
                ErrorReasonException.DELTA_WITHOUT_VALUE,
                "Applying a delta failed because the topic does not have a value."
            );
        }

        final TopicState oldState = getTopicState();
        final TopicState nextState = oldState.nextOnUpdate(operationType);
        // Synchronous deltas never change topic state. Any operation that would promote the topic
        // is rejected as an incompatible state.
        if (oldState != nextState) {
            final I18nLogger.Translation message =
                I18nUtils.formatMessage(
                    "TOPIC_UPDATE_INCOMPATIBLE_STATE_DELTA",
                    this,
                    oldState,
                    operationType
                );
            LOG.warn(message);
            return UpdateResult.fromErrorReason(
                ErrorReason.INCOMPATIBLE_STATE,
                message.getText()
            );
        }

        try {
            applyDelta(operationType, delta, binaryDeltaType, currentBinary, nextState);
            return UpdateResult.SUCCESS;
        }
        catch (NotPartitionOwnerException ex) {
            LOG.debug("Update when not partition owner", ex);
            return UpdateResult.fromErrorReason(
                ErrorReason.CLUSTER_REPARTITION,
                "Update failed because server is not the partition owner.");
        }
        catch (InvalidDataException ex) {
            final String message = logUpdateFailed(ex);
            return UpdateResult.fromErrorReason(ErrorReasonException.UPDATE_FAILED, message);
        }
    }

    private void applyDelta(
        OperationType operationType,
        IBytes delta,
        DeltaType<Bytes, BinaryDelta> binaryDeltaType,
        final IBytes currentBinary,
        TopicState state)
        throws NotPartitionOwnerException {

        final BinaryDelta deltaObject = binaryDeltaType.readDelta(delta);

        // apply diff to current value
        final IBytes newBinary = IBytes.toIBytes(binaryDeltaType.apply(currentBinary, deltaObject));

        // The value counts as unchanged only when the delta type returns the same instance. The
        // returned future is already complete and can be ignored.
        if (newBinary == currentBinary) {
            // the value didn't change so we can just ignore this delta
            completeDeltaSameValueAsync(operationType, state, state, currentBinary, delta);
        } else {
            // The actual new Binary becomes available only when the delta is applied.
            final ValueSupplier newValue = new ValueSupplier(newBinary);

            // Validate it here to allow the correct exception to be reported.
            validate(newValue);

            // It is possible that a valid delta can result in a more costly result than just sending
            // the full value in which case, send the full value instead.
            if (binaryDeltaType.isValueCheaper(newBinary, deltaObject)) {
                // The result is logged and published as a full value because that is cheaper than
                // the delta.
                logValue(operationType, newBinary);
                storePreAndPostCommitValues(newBinary);
                createValuePublisher(newValue).publishValue();
            } else {
                maybePromoteThenLogDelta(operationType, state, state, delta);
                storePreAndPostCommitValues(newBinary);
                // Even then the delta is what gets logged. Only what subscribers receive switches
                // to the full value.
                if (publishValuesOnly()) {
                    createValuePublisher(newValue).publishValue();
                } else {
                    createDeltaPublisher(newValue).publishDelta(delta);
                }
            }

            evaluateTopicViewsOnUpdate(
                null,
                currentBinary,
                delta,
                newBinary
            );
            afterDeltaUpdate(newBinary, delta);
        }
    }


    /**
     * Performs an update of the topic value using difference bytes and the current value.
     * It may log a value update change to the recovery log if the delta is too costly.
     *
     * @param operationType Type of operation that will be used to transition the state.
     * @param delta Bytes representing a diff.
     */
    @Override
    public final CompletionStage<Void> applyDeltaAsync(OperationType operationType, IBytes delta) {
        synchronized (lock()) {
            // Plain deltas count as unchanged only on instance identity, and they must leave the
            // state the same.
            return applyDeltaAsync(operationType, delta, (x, y) -> x == y, (x, y) -> x == y);
        }
    }

    private CompletionStage<Void> applyDeltaAsync(
            OperationType operationType, IBytes delta,
            BiPredicate<IBytes, IBytes> equalValues,
            BiPredicate<TopicState, TopicState> validStateTransition) {

        DeltaType<Bytes, BinaryDelta> binaryDeltaType = getDataType().serializedBinaryDeltaType();
        if (binaryDeltaType == null) {
            return failedFuture(new IncompatibleTopicException(
                "Applying a delta failed because they are not supported by the datatype"));
        }

        if (isRemoved()) {
            return failedFuture(new NoSuchTopicException(
                "Delta was not applied because the topic has been removed"));
        }

        final IBytes currentBinary = getPreCommitBinaryValueForDeltaCalculation();
        if (currentBinary == null) {
            return failedFuture(new IncompatibleTopicStateException(
                "Applying a delta failed because the topic does not have a value."));
        }

        final TopicState oldState = getTopicState();
        final TopicState nextState = oldState.nextOnUpdate(operationType);
        // The caller supplies the state rule: patches allow promotion, plain deltas do not.
        if (!validStateTransition.test(oldState, nextState)) {
            final I18nLogger.Translation message =
                I18nUtils.formatMessage(
                    "TOPIC_UPDATE_INCOMPATIBLE_STATE_DELTA",
                    this,
                    oldState,
                    operationType
                );
            LOG.warn(message);
            return failedFuture(new IncompatibleTopicStateException(message.getText()));
        }

        try {
            return applyDeltaAsync(
                    operationType, delta,
                    binaryDeltaType, currentBinary, equalValues,
                    oldState, nextState);
        }
        catch (InvalidDataException ex) {
            final String message = logUpdateFailed(ex);
            return failedFuture(new UpdateFailedException(message));
        }
    }

    private CompletionStage<Void> applyDeltaAsync(
            OperationType operationType, IBytes delta,
            DeltaType<Bytes, BinaryDelta> binaryDeltaType, final IBytes currentBinary,
            BiPredicate<IBytes, IBytes> equalValues,
            TopicState oldState, TopicState nextState) throws InvalidDataException {
        // unmarshal delta into corresponding delta object
        final BinaryDelta deltaObject = binaryDeltaType.readDelta(delta);

        // apply diff to current value
        final IBytes newBinary = IBytes.toIBytes(binaryDeltaType.apply(currentBinary, deltaObject));
        if (equalValues.test(currentBinary, newBinary)) {
            return completeDeltaSameValueAsync(operationType, oldState, nextState, newBinary, delta);
        }

        // The actual new T becomes available only when the delta is applied.
        final ValueSupplier newValue = new ValueSupplier(newBinary);

        // Validate it here to allow the correct exception to be reported.
        validate(newValue);

        // It is possible that a valid delta can result in a more costly result than just sending
        // the full value in which case, send the full value instead.
        if (binaryDeltaType.isValueCheaper(newBinary, deltaObject)) {
            // A value cheaper than its delta is logged and published as a full value. Topic views
            // still receive the delta.
            return completeDeltaUpdateNewValueAsync(
                operationType, oldState, nextState, currentBinary, newValue, delta);
        }

        return completeDeltaUpdateAsync(
            operationType, oldState, nextState, currentBinary, newValue, delta);
    }

    private CompletionStage<Void> completeDeltaSameValueAsync(
            OperationType operationType,
            TopicState oldState,
            TopicState nextState,
            IBytes newBinary,
            IBytes delta) {

        maybePromoteForValue(operationType, oldState, nextState);
        recordDeltaUpdate(newBinary, delta);
        getTopicRemovalMonitor().onUpdate();
        return nullCompletedFuture();
    }

    private CompletionStage<Void> completeDeltaUpdateNewValueAsync(
            OperationType operationType,
            TopicState oldState,
            TopicState nextState,
            IBytes oldValue,
            UniversalTopicImpl<V>.ValueSupplier value, IBytes delta) {

        maybePromoteForValue(operationType, oldState, nextState);

        final IBytes newBinary = value.getBinary();
        storePreCommitBinaryValue(newBinary);

        final ValuePublisher valuePublisher = createValuePublisher(value);
        return logValueAsync(operationType, newBinary,
                () -> {
                    valuePublisher.publishValue();
                    storeValueAndEvaluateTopicViews(oldValue, newBinary, delta);
                    afterDeltaUpdate(newBinary, delta);
                });
    }

    private CompletionStage<Void> completeDeltaUpdateAsync(
            OperationType operationType,
            TopicState oldState,
            TopicState nextState,
            IBytes oldValue, ValueSupplier value,
            IBytes delta) {

        final IBytes newBinary = value.getBinary();
        storePreCommitBinaryValue(newBinary);

        final Runnable publisher;
        // When publishValuesOnly holds, subscribers get the full value but the recovery log still
        // records the delta.
        if (publishValuesOnly()) {
            final ValuePublisher valuePublisher = createValuePublisher(value);
            publisher = valuePublisher::publishValue;
        }
        else {
            final DeltaPublisher deltaPublisher = createDeltaPublisher(value);
            publisher = () -> deltaPublisher.publishDelta(delta);
        }

        return maybePromoteThenLogDeltaAsync(operationType, oldState, nextState, delta,
            () -> {
                publisher.run();
                storeValueAndEvaluateTopicViews(oldValue, newBinary, delta);
                afterDeltaUpdate(newBinary, delta);
            });
    }

    /**
     * Create the delta and report a successful diff.
     *
     * @param binaryDeltaType the delta type
     * @param path the topic path
     * @param v1 the value provided originally
     * @param v2 the new value to be set to the topic
     * @param onNoChange logic for when no change is needed
     * @param onDelta logic for when the diff can be created
     * @param onDeltaTooExpensive logic if the delta is too expensive
     */
    static <T> void diff(
        DeltaType<T, BinaryDelta> binaryDeltaType,
        String path,
        T v1,
        T v2,
        Runnable onNoChange,
        Consumer<IBytes> onDelta,
        Runnable onDeltaTooExpensive) {
        // calculate delta
        final BinaryDelta delta = binaryDeltaType.diff(v1, v2);

        // noChange is compared by identity. A replacement delta means sending the full value, and
        // anything else is serialized and handed on.
        if (delta == binaryDeltaType.noChange()) {
            onNoChange.run();
        }
        else if (BinaryDeltaType.isReplacement(delta)) {
            LOG.debug("Delta calculated for update of topic '{}' is too costly, will send full value", path);
            onDeltaTooExpensive.run();
        }
        else {
            final IBytes deltaBytes = IBytes.toIBytes(binaryDeltaType.toBytes(delta));
            onDelta.accept(deltaBytes);
        }
    }

    private <R> R diffWithResult(
            IBytes v1,
            IBytes v2,
            Supplier<R> onNoChange,
            Function<IBytes, R> onDelta,
            Supplier<R> onDeltaTooExpensive) {

        final DeltaType<Bytes, BinaryDelta> binaryDeltaType = getDataType().serializedBinaryDeltaType();

        // calculate delta
        final BinaryDelta delta = binaryDeltaType.diff(v1, v2);

        if (delta == binaryDeltaType.noChange()) {
            return onNoChange.get();
        }
        if (BinaryDeltaType.isReplacement(delta)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Delta calculated for update of topic '{}' is too costly, will send full value"
                    , getPath());
            }
            return onDeltaTooExpensive.get();
        }

        final IBytes deltaBytes = IBytes.toIBytes(binaryDeltaType.toBytes(delta));
        return onDelta.apply(deltaBytes);
    }

    private void maybeInvalidateOtherStream(UpdateResult result) {
        // Any successful update outside a stream invalidates open update streams.
        if (result == UpdateResult.SUCCESS) {
            incrementStreamId();
        }
    }

    private void maybeInvalidateOtherStream(CompletionStage<Void> result) {
        // A future that is still pending counts as not failed. The id is therefore bumped unless
        // the update failed before returning, for example on validation, removal or state checks.
        if (!result.toCompletableFuture().isCompletedExceptionally()) {
            incrementStreamId();
        }
    }

    private void maybeInvalidateThisStream(CompletionStage<Void> updateResult) {
        // A failed update through a stream invalidates that stream. A successful one leaves the id
        // alone, so the same stream can keep writing.
        if (updateResult.toCompletableFuture().isCompletedExceptionally()) {
            incrementStreamId();
        }
    }

    /**
     * Invalidates existing update streams by incrementing the stream instance id.
     */
    private void incrementStreamId() {
        assertThreadHoldsLock();
        streamInstanceId++;
    }

    /**
     * Convert a value to an IBytes.
     *
     * @param value the value
     * @return the IBytes
     */
    protected final IBytes valueToIBytes(V value) {
        return IBytes.toIBytes(getDataType().toBytes(value));
    }

    @Override
    public final void setTopicViewReady() {
        markTopicViewReady();
    }
}
