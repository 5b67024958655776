package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.command.commands.fetch.SimpleTopicSizeInfo;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.multiplexer.server.BroadcastMultiplexerEvent;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessage;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutTask;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.views.DerivedReferenceTopic;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.Throttling;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * {@link DerivedReferenceTopic} implementation. A reference topic
 * defined by a view.
 *
 * @param <V> the type of the value bound to the {@link DerivedReferenceTopic}
 */
@ThreadSafe
public class DerivedReferenceTopicImpl<V>
    extends ReferenceTopicImpl
    implements DerivedReferenceTopic<V>, Throttler.ThrottlerCapableTopic<V> {

    /**
     * Factory function to create a {@link Throttler}.
     *
     * @param <V> the inferred type of the resulting {@link Throttler}.
     */
    @FunctionalInterface
    interface ThrottlerFactory<V> {

        /**
         * Create a {@link Throttler}.
         *
         * @param throttling the throttling view
         * @param thisTopic the topic
         * @return the {@link Throttler}
         */
        Throttler<V> create(Throttling throttling, Throttler.ThrottlerCapableTopic<V> thisTopic);
    }

    /**
     * Either a separate throttler, or this topic itself when the view defines no throttling, in
     * which case updates go straight to onNewValue and onNewDelta.
     */
    private final Throttler<V> throttler;

    @GuardedBy("this")
    private IBytes binaryValue;

    /**
     * True when binaryValue is counted in this topic's byte and value metrics, that is, it is not
     * a null value and does not share bytes with the value topic's value.
     */
    @GuardedBy("this")
    private boolean ownsValue;

    DerivedReferenceTopicImpl(
        String fullTopicPath,
        TopicContext context,
        int topicId,
        TopicState state,
        InternalTopicSpecification<V> specification,
        ReferenceSource referenceStream,
        ReferenceSource valueTopic,
        TopicViewModel view) {

        this(
            fullTopicPath,
            context,
            topicId,
            state,
            specification,
            referenceStream,
            valueTopic,
            view,
            ThrottlerImpl::new);
    }

    protected DerivedReferenceTopicImpl(
        String fullTopicPath,
        TopicContext context,
        int topicId,
        TopicState state,
        InternalTopicSpecification<V> specification,
        ReferenceSource referenceStream,
        ReferenceSource valueTopic,
        TopicViewModel view,
        ThrottlerFactory<V> throttlerFactory) {

        super(
            fullTopicPath,
            context,
            topicId,
            state,
            specification,
            valueTopic,
            referenceStream,
            view);

        // With no throttling in the view, this topic serves as its own throttler.
        throttler = view.getThrottling().<Throttler<V>>map(throttling -> throttlerFactory.create(throttling, this))
            .orElse(this);
    }

    @Override
    public void initialiseValue(IBytes initialBinary) {
        if (initialBinary != null) {
            // storeValue must be called with this topic's lock held.
            synchronized(lock()) {
                storeValue(initialBinary);
            }
        }
    }

    @Override
    public FetchTopicSizeInfo getSizeInfo() {
        final IBytes v = getRetainedBinaryValue();
        // Only owned bytes are reported, so a value shared with the value topic reports a size of
        // 0.
        return v == null ? FetchTopicSizeInfo.NO_TOPIC_SIZE_INFO : new SimpleTopicSizeInfo(ownedLength(v));
    }

    /**
     * Must be called from within a synchronized block that locks on this object
     *
     * @param newBinary the new value in binary form
     */
    protected final void storeValue(IBytes newBinary) {
        // A non-retaining topic leaves the metrics untouched here; binaryValue may still be set
        // elsewhere for topic view evaluations.
        if (getTopicSpecification().retainsValue()) {
            updateBytesAndValuesMetrics(newBinary);
            setBinaryValue(newBinary);
        }
    }

    /**
     * The number of bytes that is owned by this topic for storage of the latest
     * value.
     *
     * @param bytes {@link IBytes} the latest value.
     * @return the number of owned bytes (0 if value bytes are owned by another topic).
     */
    private int ownedLength(IBytes bytes) {
        // Bytes shared with the value topic are counted against that topic, so they count as 0
        // here.
        return bytes != null && ownsValue ? bytes.length() : 0;
    }

    @Override
    public final void initialiseTopicMetrics(TopicMetrics newMetrics) {
        super.initialiseTopicMetrics(newMetrics);
        final IBytes v = getRetainedBinaryValue();
        // An existing retained value is counted as one value update in the new metrics.
        if (v != null) {
            recordValueUpdate(v);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public final InternalTopicSpecification<V> getTopicSpecification() {
        return (InternalTopicSpecification<V>) super.getTopicSpecification();
    }

    protected final DataType<V> getDataType() {
        return getTopicSpecification().getDataType();
    }

    @Override
    public final IBytes getRetainedBinaryValue() {
        // A non-retaining topic returns null even while it holds a value for topic view
        // evaluations.
        if (getTopicSpecification().retainsValue()) {
            final IBytes value;
            synchronized (lock()) {
                value = binaryValue;
            }
            return value;
        }
        return null;
    }

    @Override
    public final IBytes getBinaryValueForTopicViewEvaluations() {
        // Unlike getRetainedBinaryValue, this returns the held value whatever retainsValue says.
        final IBytes value;
        synchronized (lock()) {
            value = binaryValue;
        }
        return value;
    }

    @Override
    public void onNoTopicViewNeedsValue() {
        // A non-retaining topic holds its value only for topic views, so the value is dropped once
        // none needs it; a retaining topic keeps it.
        if (!getTopicSpecification().retainsValue()) {
            setBinaryValue(null);
        }
    }

    @Override
    protected void removeFromMetrics(TopicMetrics metrics) {
        super.removeFromMetrics(metrics);
        final IBytes v = getRetainedBinaryValue();
        if (v != null) {
            // Mirrors addToMetrics: it subtracts only owned bytes, plus one value if owned.
            metrics.addBytes(-ownedLength(v));
            metrics.addValues(ownsValue ? -1 : 0);
        }
    }

    @Override
    protected void addToMetrics(TopicMetrics metrics) {
        super.addToMetrics(metrics);
        final IBytes v = getRetainedBinaryValue();
        if (v != null) {
            metrics.addBytes(ownedLength(v));
            metrics.addValues(ownsValue ? 1 : 0);
        }
    }

    void setBinaryValue(IBytes value) {
        synchronized(lock()) {
            this.binaryValue = value;
        }
    }

    /**
     * Update byte and value counts for changes to this topic and the underlying topic.
     *
     * @param newBytes the potential new value of this topic, null indicates unset.
     */
    protected void updateBytesAndValuesMetrics(IBytes newBytes) {
        // Both locks must be held: the value topic's value is read to decide sharing, and
        // binaryValue and ownsValue are read and updated.
        assert Thread.holdsLock(getValueTopic().lock());
        assert Thread.holdsLock(lock());

        // Check if the value is shared from the underlying topic.
        final IBytes sourceBinaryValue = getValueTopic().getBinaryValueForTopicViewEvaluations();

        // Update the bytes and value counts and to detect if the value shared or being unset on this topic.
        final boolean ownsNewValue = !isNullValue(newBytes) &&
            (isNullValue(sourceBinaryValue) || !sourceBinaryValue.sharesBytesWith(newBytes));

        // The old count comes from the current ownsValue and binaryValue, so this must run before
        // binaryValue is replaced. Example: old owned value of 100 bytes, new value shares bytes
        // with the source: bytes -100, values -1.
        final long oldByteCount = ownsValue ? binaryValue.length() : 0;
        final long newByteCount = ownsNewValue ? newBytes.length() : 0;
        getTopicMetrics().addBytes(newByteCount - oldByteCount);

        if (!ownsValue && ownsNewValue) {
            getTopicMetrics().addValues(+1);
        } else if (ownsValue && !ownsNewValue) {
            getTopicMetrics().addValues(-1);
        }

        // Set only after both differences have been computed from the old flag.
        ownsValue = ownsNewValue;
    }

    /**
     * Publishes a full value update message to the multiplexers.
     *
     * @param loadMessageFactory creates the load messages for a multiplexer topic
     */
    protected final void publishValueUpdate(
        Function<MessageMultiplexerTopic, TopicLoadMessages> loadMessageFactory) {
        forEachMultiplexer(state -> state.publishValue(this, loadMessageFactory::apply));
    }

    /**
     * Attempt to apply a differencing function
     *
     * @param v1 the old value
     * @param v2 the new value
     * @param onDelta called with the delta between the two values
     * @param onDeltaTooExpensive called if the delta is too expensive to use
     */
    private void diff(IBytes v1, IBytes v2, Consumer<IBytes> onDelta, Runnable onDeltaTooExpensive) {
        UniversalTopicImpl.diff(getDataType().serializedBinaryDeltaType(),
            getPath(), v1, v2, () -> { }, onDelta, onDeltaTooExpensive);
    }

    /**
     * The whole value is stored, if retained, and published to the
     * multiplexers
     *
     * @param newValue the new value
     */
    protected void storeAndPublishValue(IBytes newValue) {
        // A non-retaining topic keeps the value only while a topic view needs it, and publishes it
        // without state.
        if (!getTopicSpecification().retainsValue()) {
            if (topicViewNeedsValue()) {
                setBinaryValue(newValue);
            }
            forEachMultiplexer(state -> state.publishValueStateless(this, newValue));
        } else if (isNullValue(newValue)) {
            // Null indicates value removal.
            updateBytesAndValuesMetrics(null);
            // Metrics are updated first because they read the old binaryValue length.
            setBinaryValue(null);
            // newValue here is unset or the data type's serialized null.
            forEachMultiplexer(state -> state.publishValueRemoveValue(this, newValue));
        } else {
            storeValue(newValue);
            publishValueUpdate(mt -> new TopicLoadMessage(mt, newValue));
        }
    }

    /**
     * The new value is stored and the delta is published to the
     * multiplexers
     *
     * @param newBinary the binary value
     * @param delta the delta of this transition
     */
    protected void storeAndPublishDelta(IBytes newBinary, IBytes delta) {
        // A null value must go through storeAndPublishValue, which handles removal.
        assert !isNullValue(newBinary);
        storeValue(newBinary);
        publishDeltaUpdate(mt -> new TopicLoadMessage(mt, newBinary), delta);
    }

    /**
     * Is the provided value a null value.
     *
     * @param binary value to check, null indicates unset.
     * @return true if the value is either a null value for the topic or unset, else false.
     */
    private boolean isNullValue(IBytes binary) {
        // Both unset and the data type's serialized null count as null, the latter only for topic
        // types that support null values.
        return binary == null ||
            // Check for a null value on nullable topic types
            (UniversalTopicImpl.supportsNullValues(getTopicType()) &&
                binary.equals(getDataType().toBytes(null)));
    }

    /**
     * Publishes a delta update message to the multiplexers.
     *
     * @param loadMessageFactory creates the load messages for a multiplexer topic
     * @param delta the delta of this update
     */
    protected final void publishDeltaUpdate(
        Function<MessageMultiplexerTopic, TopicLoadMessages> loadMessageFactory,
        IBytes delta) {
        forEachMultiplexer(state -> state.publishDelta(this, loadMessageFactory::apply, delta));
    }

    @Override
    public void onRemoved() {
        super.onRemoved();
        // Closing the throttler on removal stops later releases; releaseThrottle also checks
        // isRemoved.
        throttler.closeThrottler();
    }

    /**
     * When this topic is its own throttler, there is nothing to close.
     */
    @Override
    public void closeThrottler() {
    }

    @Override
    public final Cancellable scheduleTimeout(TimeoutTask task, long timeout, TimeUnit unit) {
        return getContext().getTimeoutSupervisor().scheduleTimeout(task, timeout, unit);
    }

    @Override
    public final void newValue(
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes oldValue,
        IBytes newValue) {
        // The supplied old value is ignored; handleNewValue reads the held value under the lock.
        newValue(currentEvaluationContext, newValue);
    }

    @Override
    public final void newValue(TopicViewEvaluationContextUpdate currentEvaluationContext, IBytes newValue) {
        throttler.onNewValue(currentEvaluationContext, newValue);
    }

    @Override
    public final void onNewValue(TopicViewEvaluationContextUpdate currentEvaluationContext, IBytes newBinary) {
        synchronized (lock()) {

            // Updates that arrive after removal, including throttled ones, are dropped.
            if (isRemoved()) {
                return;
            }

            handleNewValue(currentEvaluationContext, newBinary);
        }
    }

    /**
     * Handle a new value.
     *
     * @param currentEvaluationContext the current context.
     * @param newBinary the new value.
     */
    protected void handleNewValue(
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        final IBytes newBinary) {

        final IBytes oldBinary = getBinaryValueForTopicViewEvaluations();
        // Unset or null to unset or null, or an identical value: nothing is published, only a
        // zero-length delta update is recorded.
        if ((oldBinary == null && isNullValue(newBinary)) || (newBinary != null && newBinary.equals(oldBinary))) {
            // Special case for value update of unset or null to unset or null.
            recordValueUpdateSameValue(newBinary);
        } else if (oldBinary == null || isNullValue(newBinary) || publishValuesOnly()) {
            // Can't diff when the old value is unset or the new one is unset or null.
            storeAndPublishValue(newBinary);
            recordValueUpdate(newBinary);
            // A null delta tells topic views that this update is a full value.
            evaluateTopicViewsOnUpdate(currentEvaluationContext, oldBinary, null, newBinary);
        } else {
            // The diff decides whether the delta or the whole value is cheaper to publish.
            diff(oldBinary,
                newBinary,
                // Store the value and publish the delta
                deltaBytes -> {
                    storeAndPublishDelta(newBinary, deltaBytes);
                    recordDeltaUpdate(newBinary, deltaBytes);
                    evaluateTopicViewsOnUpdate(currentEvaluationContext, oldBinary, deltaBytes, newBinary);
                },
                // The delta is too expensive, so store and publish the whole value
                () -> {
                    storeAndPublishValue(newBinary);
                    recordValueUpdate(newBinary);
                    evaluateTopicViewsOnUpdate(currentEvaluationContext, oldBinary, null, newBinary);
                });
        }
    }

    @Override
    public final void newDelta(
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes oldValue,
        IBytes delta,
        IBytes newValue) {

        // When only values are published, the upstream delta is discarded and the new value goes
        // through the value path.
        if (publishValuesOnly()) {
            newValue(currentEvaluationContext, null, newValue);
        } else {
            throttler.onNewDelta(currentEvaluationContext, delta, newValue);
        }
    }

    @Override
    public void newDelta(IBytes delta) {
        // Applies the delta to the held value to get the new value; this needs a binary delta type
        // and a held value.
        final DeltaType<Bytes, BinaryDelta> binaryDeltaType = getDataType().serializedBinaryDeltaType();
        final IBytes newBytes = IBytes.toIBytes(
            binaryDeltaType
                .apply(getBinaryValueForTopicViewEvaluations(), binaryDeltaType.readDelta(delta)));

        // No evaluation context and no old value are available here.
        newDelta(null, null, delta, newBytes);
    }

    @Override
    public final void onNewDelta(
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes delta,
        IBytes newBinary) {
        synchronized(lock()) {

            if (isRemoved()) {
                return;
            }

            final DeltaType<Bytes, BinaryDelta> binaryDeltaType = getDataType().serializedBinaryDeltaType();
            final BinaryDelta binaryDelta = binaryDeltaType.readDelta(delta);

            // A delta with no changes publishes nothing but is still recorded.
            if (binaryDelta.hasChanges()) {
                // Captured before storing, so topic views see the value before the update.
                IBytes oldBinary = getBinaryValueForTopicViewEvaluations();
                if (binaryDeltaType.isValueCheaper(newBinary, binaryDelta)) {
                    // If the new value is small compared to the delta, deliver the whole value.
                    storeAndPublishValue(newBinary);
                } else {
                    // Publish the value and delta to all multiplexers
                    storeAndPublishDelta(newBinary, delta);
                }

                // Recorded as a delta update even when the whole value was published.
                recordDeltaUpdate(newBinary, delta);
                evaluateTopicViewsOnUpdate(currentEvaluationContext, oldBinary, delta, newBinary);
            } else {
                // No changes; only the update is recorded.
                recordDeltaUpdate(newBinary, delta);
            }
        }
    }

    @Override
    public Function<MessageMultiplexerTopic, TopicLoadMessages> getLoadMessagesFactory() {
        final IBytes value = getRetainedBinaryValue();
        // The factory captures the value at call time; with no retained value, subscribers get no
        // initial message.
        return (value != null) ?
            mt -> new TopicLoadMessage(mt, value) :
            mt -> TopicLoadMessages.NO_MESSAGES;
    }

    @Override
    public final void releaseThrottle(long now) {
        // Lock order is the value topic, then this topic, because a released update may store a
        // value and updateBytesAndValuesMetrics asserts both locks.
        synchronized (getValueTopic().lock()) {
            synchronized (lock()) {
                if (!isRemoved()) {
                    throttler.releaseThrottle(now);
                }
            }
        }
    }

    @Override
    public Object lock() {
        // The instance is its own lock, which matches the @GuardedBy("this") fields.
        return this;
    }

}
