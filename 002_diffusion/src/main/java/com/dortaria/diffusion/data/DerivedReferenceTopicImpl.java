/*
 * Serves a topic whose value comes from a source (value) topic and is kept as serialized bytes,
 * then republished to every multiplexer. Updates from the source enter through newValue or
 * newDelta and pass through the throttler, which is either built from the view's throttling
 * settings or is this topic itself. They then reach onNewValue or onNewDelta under this topic's
 * lock. There the code picks a delta or a full value, stores the bytes if the topic retains
 * values, publishes, records the update and evaluates dependent topic views. The binaryValue and
 * ownsValue fields are guarded by this instance's monitor. Metrics count bytes only when this
 * topic holds its own copy rather than bytes shared with the source. Where both locks are needed,
 * the source topic's lock is taken before this one.
 */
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
import com.dortaria.diffusion.multiplexer.server.LoadMessageFactory;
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

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The base class for a topic which obtains its value from another topic.
 *
 * <P>
 * The derived topic maintains values in a {@link IBytes serialized} form.
 *
 *
 * @param <V> the type of the value
 */
@ThreadSafe
public class DerivedReferenceTopicImpl<V> extends ReferenceTopicImpl implements DerivedReferenceTopic,
    Throttler.ThrottlerCapableTopic<V> {

    /**
     * Either a throttler created from the view's throttling settings or this topic itself, in
     * which case onNewValue and onNewDelta are called straight through with no delay.
     */
    private final Throttler<V> throttler;

    /**
     * The binary value of this topic, possibly shared with another topic.
     */
    @GuardedBy("this")
    private IBytes binaryValue;

    /**
     * If {@code true} then this topic owns a copy of the binary value.
     * Otherwise it shares a binary value with another topic.
     */
    @GuardedBy("this")
    private boolean ownsValue;

    DerivedReferenceTopicImpl(
        String path,
        TopicContext context,
        int topicId,
        TopicState initialState,
        InternalTopicSpecification<V> specification,
        ReferenceSource matchedSource,
        ReferenceSource valueTopic,
        TopicViewModel topicView) {
        // The package constructor always uses the standard throttler implementation; the protected
        // one lets a subclass supply its own factory.
        this(path, context, topicId, initialState, specification, matchedSource, valueTopic, topicView,
            ThrottlerImpl::new);
    }

    protected DerivedReferenceTopicImpl(
        String path,
        TopicContext context,
        int topicId,
        TopicState initialState,
        InternalTopicSpecification<V> specification,
        ReferenceSource matchedSource,
        ReferenceSource valueTopic,
        TopicViewModel topicView,
        ThrottlerFactory<V> throttlerFactory) {

        // The superclass takes the value topic before the matched source, which is the reverse of
        // this constructor's parameter order.
        super(
            path,
            context,
            topicId,
            initialState,
            specification,
            valueTopic,
            matchedSource,
            topicView);
        // With no throttling configured the topic acts as its own throttler, so closeThrottler in
        // onRemoved reaches the no-op override below.
        throttler = topicView
            .getThrottling()
            .map(throttling -> throttlerFactory.create(throttling, this))
            .orElse(this);
    }

    @Override
    public void initialiseValue(IBytes initialBinary) {
        // Stores the bytes without updating metrics or ownsValue; initialiseTopicMetrics later
        // counts the retained value against fresh metrics.
        if (initialBinary != null && getTopicSpecification().retainsValue()) {
            synchronized (lock()) {
                setBinaryValue(initialBinary);
            }
        }
    }

    @Override
    public FetchTopicSizeInfo getSizeInfo() {
        final IBytes v = getRetainedBinaryValue();
        // The reported size counts only owned bytes: a retained 100-byte value that shares its
        // bytes with the source reports 0.
        return v == null ? FetchTopicSizeInfo.NO_TOPIC_SIZE_INFO : new SimpleTopicSizeInfo(ownedLength(v));
    }

    protected final void storeValue(IBytes newBinary) {
        // Callers must hold both the source lock and this lock, because
        // updateBytesAndValuesMetrics asserts them. It must run before setBinaryValue because it
        // reads the old binaryValue.
        if (getTopicSpecification().retainsValue()) {
            updateBytesAndValuesMetrics(newBinary);
            setBinaryValue(newBinary);
        }
    }

    private int ownedLength(IBytes bytes) {
        // Shared or absent values contribute nothing, which keeps size info and metric adjustments
        // consistent with ownership.
        if (bytes == null || !ownsValue) {
            return 0;
        }
        return bytes.length();
    }

    @Override
    public final void initialiseTopicMetrics(TopicMetrics newMetrics) {
        synchronized (lock()) {
            super.initialiseTopicMetrics(newMetrics);
            // Fresh metrics start with nothing owned, so ownership is decided here by comparing
            // the retained value with the source's current bytes. The source lock must be held as
            // well.
            assert !ownsValue;
            final IBytes v = getRetainedBinaryValue();
            if (v != null) {
                updateBytesAndValuesMetrics(v);
                recordValueUpdate(v);
            }
        }
    }

    @Override
    protected void removeFromMetrics(TopicMetrics metrics) {
        super.removeFromMetrics(metrics);
        // Mirrors addToMetrics: the value's bytes and count are moved between metrics only when
        // this topic owns its copy.
        if (ownsValue) {
            final IBytes v = getRetainedBinaryValue();
            if (v != null) {
                metrics.addBytes(-ownedLength(v));
                metrics.addValues(-1);
            }
        }
    }

    @Override
    protected void addToMetrics(TopicMetrics metrics) {
        super.addToMetrics(metrics);
        if (ownsValue) {
            final IBytes v = getRetainedBinaryValue();
            if (v != null) {
                metrics.addBytes(ownedLength(v));
                metrics.addValues(1);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public final InternalTopicSpecification<V> getTopicSpecification() {
        // The cast matches the specification type the constructor was given.
        return (InternalTopicSpecification<V>) super.getTopicSpecification();
    }

    /**
     * @return the data type
     */
    protected final DataType<V> getDataType() {
        return getTopicSpecification().getDataType();
    }

    @Override
    public final IBytes getRetainedBinaryValue() {
        // Returns null for a non-retaining topic even when binaryValue holds bytes kept for topic
        // views.
        if (getTopicSpecification().retainsValue()) {
            synchronized (lock()) {
                return binaryValue;
            }
        }
        return null;
    }

    @Override
    public final IBytes getBinaryValueForTopicViewEvaluations() {
        // Unlike getRetainedBinaryValue, returns the stored bytes whether or not the topic retains
        // values, since views may need them.
        synchronized (lock()) {
            return binaryValue;
        }
    }

    @Override
    public void onNoTopicViewNeedsValue() {
        // For a non-retaining topic the bytes were kept only for views, so they are dropped once
        // no view needs them.
        if (!getTopicSpecification().retainsValue()) {
            setBinaryValue(null);
        }
    }

    /**
     * Sets the binary value.
     *
     * @param value the value
     */
    void setBinaryValue(IBytes value) {
        // Does not change ownsValue or metrics; on a retaining topic, updateBytesAndValuesMetrics
        // must be called first.
        synchronized (lock()) {
            binaryValue = value;
        }
    }

    /**
     * Records updates to the bytes and values metrics for this topic. Should be called
     * <ul>
     * <li>Before the binary value is updated</li>
     * <li>While synchronized on getValueTopic().lock()</li>
     * <li>While synchronized on {@link #lock()}</li>
     * </ul>
     * <p>
     * If the new value is not a null value and the value of the source topic is a null value or does not share
     * its bytes with the new value then the new value is owned by this topic.
     *
     * @param newBytes the new value
     */
    @SuppressFBWarnings("AT_STALE_THREAD_WRITE_OF_PRIMITIVE")
    protected void updateBytesAndValuesMetrics(IBytes newBytes) {
        assert Thread.holdsLock(getValueTopic().lock());
        assert Thread.holdsLock(lock());
        // Ownership depends on the source's current bytes, so the source lock keeps them stable
        // during the comparison.
        final IBytes sourceBinaryValue = getValueTopic().getBinaryValueForTopicViewEvaluations();
        // A new value is owned unless it is null or shares storage with a non-null source value.
        // For example, bytes reused directly from the source are shared, while transformed bytes
        // are owned.
        final boolean ownsNewValue = !isNullValue(newBytes)
            && (isNullValue(sourceBinaryValue) || !sourceBinaryValue.sharesBytesWith(newBytes));
        // Example: owned 40 bytes replaced by owned 60 bytes adds 20 and leaves the value count
        // unchanged. Owned 40 replaced by shared bytes adds -40 and -1 value.
        final long oldByteCount = ownsValue ? binaryValue.length() : 0;
        final long newByteCount = ownsNewValue ? newBytes.length() : 0;
        getTopicMetrics().addBytes(newByteCount - oldByteCount);
        if (!ownsValue && ownsNewValue) {
            getTopicMetrics().addValues(1);
        } else if (ownsValue && !ownsNewValue) {
            getTopicMetrics().addValues(-1);
        }
        ownsValue = ownsNewValue;
    }

    /**
     * Publishes the update to all multiplexers.
     *
     * @param loadMessageFactory the factory to create load messages
     */
    protected final void publishValueUpdate(LoadMessageFactory loadMessageFactory) {
        forEachMultiplexer(state -> state.publishValue(this, loadMessageFactory));
    }

    private void diff(IBytes v1,
        IBytes v2,
        Consumer<IBytes> onDelta,
        Runnable onDeltaTooExpensive) {
        // The first callback is a no-op, so that outcome neither stores nor publishes anything;
        // the other two outcomes are handled by the supplied consumers.
        UniversalTopicImpl.diff(
            getDataType().serializedBinaryDeltaType(),
            getPath(),
            v1,
            v2,
            () -> {
            },
            onDelta,
            onDeltaTooExpensive);
    }

    /**
     * Stores the new value and publishes it to all multiplexers.
     *
     * @param newValue the new value
     */
    protected void storeAndPublishValue(IBytes newValue) {
        // A non-retaining topic stores the bytes only when a topic view needs them and publishes
        // them statelessly.
        if (!getTopicSpecification().retainsValue()) {
            if (topicViewNeedsValue()) {
                setBinaryValue(newValue);
            }
            forEachMultiplexer(state -> state.publishValueStateless(this, newValue));
        } else {
            // A null value clears ownership and metrics first, then the stored bytes, and then
            // publishes a removal.
            if (isNullValue(newValue)) {
                updateBytesAndValuesMetrics(null);
                setBinaryValue(null);
                forEachMultiplexer(state -> state.publishValueRemoveValue(this, newValue));
            } else {
                storeValue(newValue);
                publishValueUpdate(mt -> new TopicLoadMessage(mt, newValue));
            }
        }
    }

    /**
     * Stores the new value and publishes the update to all multiplexers.
     *
     * @param newBinary the new value
     * @param delta     the binary delta
     */
    protected void storeAndPublishDelta(IBytes newBinary, IBytes delta) {
        // Deltas are only produced for non-null values; handleNewValue and onNewDelta route null
        // values through storeAndPublishValue.
        assert !isNullValue(newBinary);
        storeValue(newBinary);
        publishDeltaUpdate(mt -> new TopicLoadMessage(mt, newBinary), delta);
    }

    private boolean isNullValue(IBytes binary) {
        // True for a null reference, or when the topic type supports null values and the bytes
        // equal the data type's serialized null. The && binds before the ||.
        return binary == null
            || UniversalTopicImpl.supportsNullValues(getTopicType()) && binary.equals(getDataType().toBytes(null));
    }

    /**
     * Publishes the delta to all multiplexers.
     *
     * @param loadMessageFactory the factory to create load messages
     * @param delta              the binary delta
     */
    protected final void publishDeltaUpdate(LoadMessageFactory loadMessageFactory, IBytes delta) {
        forEachMultiplexer(state -> state.publishDelta(this, loadMessageFactory, delta));
    }

    @Override
    public void onRemoved() {
        super.onRemoved();
        // Stops any pending throttled work after removal; it does nothing when the topic is its
        // own throttler.
        throttler.closeThrottler();
    }

    @Override
    public void closeThrottler() {
        // Ignore if the Throttler is itself
    }

    @Override
    public final Cancellable scheduleTimeout(TimeoutTask task, long timeout, TimeUnit unit) {
        return getContext().getTimeoutSupervisor().scheduleTimeout(task, timeout, unit);
    }

    @Override
    public final void newValue(TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes oldValue,
        IBytes newValue) {
        // The old value is ignored because handleNewValue compares against the bytes this topic
        // stored.
        newValue(currentEvaluationContext, newValue);
    }

    @Override
    public final void newValue(TopicViewEvaluationContextUpdate currentEvaluationContext, IBytes newValue) {
        // The throttler may pass the value on at once or hold it for later release.
        throttler.onNewValue(currentEvaluationContext, newValue);
    }

    @Override
    public final void onNewValue(TopicViewEvaluationContextUpdate currentEvaluationContext, IBytes newBinary) {
        synchronized (lock()) {
            // Discards updates that arrive after removal, such as ones released late by a
            // throttle.
            if (!isRemoved()) {
                handleNewValue(currentEvaluationContext, newBinary);
            }
        }
    }

    /**
     * Processes the new value from the source topic.
     *
     * @param currentEvaluationContext the event
     * @param newBinary                the binary of the new value
     */
    protected void handleNewValue(TopicViewEvaluationContextUpdate currentEvaluationContext, IBytes newBinary) {

        final IBytes oldBinary = getBinaryValueForTopicViewEvaluations();
        // An update counts as unchanged when both old and new are null, or when the bytes are
        // equal. Nothing is then published or evaluated.
        if ((oldBinary == null && isNullValue(newBinary)) || (newBinary != null && newBinary.equals(oldBinary))) {
            recordValueUpdateSameValue(newBinary);
        } else {
            // A delta is tried only when there is a previous value, the new value is not null and
            // the topic does not publish values only.
            if (oldBinary != null && !isNullValue(newBinary) && !publishValuesOnly()) {
                diff(
                    oldBinary,
                    newBinary,
                    deltaBytes -> {
                        // The delta is published and recorded, and views receive it, so downstream
                        // topics can apply it too.
                        storeAndPublishDelta(newBinary, deltaBytes);
                        recordDeltaUpdate(newBinary, deltaBytes);
                        evaluateTopicViewsOnUpdate(
                            currentEvaluationContext,
                            oldBinary,
                            deltaBytes,
                            newBinary);
                    },
                    () -> {
                        // When the diff judges the delta too expensive, the full value is sent and
                        // views get no delta.
                        storeAndPublishValue(newBinary);
                        recordValueUpdate(newBinary);
                        evaluateTopicViewsOnUpdate(currentEvaluationContext, oldBinary, null, newBinary);
                    }
                );
            } else {
                // Example: the first value after an empty state has oldBinary null, so it is
                // always sent as a full value.
                storeAndPublishValue(newBinary);
                recordValueUpdate(newBinary);
                evaluateTopicViewsOnUpdate(currentEvaluationContext, oldBinary, null, newBinary);
            }
        }
    }

    @Override
    public final void newDelta(
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes oldValue,
        IBytes delta,
        IBytes newValue) {

        // Values-only topics drop the incoming delta and handle the new bytes as a full value.
        if (publishValuesOnly()) {
            newValue(currentEvaluationContext, null, newValue);
        } else {
            throttler.onNewDelta(currentEvaluationContext, delta, newValue);
        }
    }

    @Override
    public void newDelta(IBytes delta) {
        final DeltaType<Bytes, BinaryDelta> binaryDeltaType = getDataType().serializedBinaryDeltaType();
        // Rebuilds the new value by applying the delta to the bytes stored here, then passes on
        // with no evaluation context or old value.
        IBytes newBytes = IBytes.toIBytes(
            binaryDeltaType.apply(getBinaryValueForTopicViewEvaluations(), binaryDeltaType.readDelta(delta)));
        newDelta(null, null, delta, newBytes);
    }

    @Override
    public final void onNewDelta(
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes delta,
        IBytes newBinary) {
        synchronized (lock()) {
            if (!isRemoved()) {
                final DeltaType<Bytes, BinaryDelta> binaryDeltaType = getDataType().serializedBinaryDeltaType();
                final BinaryDelta binaryDelta = binaryDeltaType.readDelta(delta);

                // An empty delta is recorded but neither stored nor published.
                if (binaryDelta.hasChanges()) {
                    // Captured before storing so that views are evaluated against the previous
                    // value.
                    final IBytes oldBinary = getBinaryValueForTopicViewEvaluations();
                    // Sends the full value when it is smaller than the delta, but the update is
                    // still recorded as a delta.
                    if (binaryDeltaType.isValueCheaper(newBinary, binaryDelta)) {
                        storeAndPublishValue(newBinary);
                    } else {
                        storeAndPublishDelta(newBinary, delta);
                    }
                    recordDeltaUpdate(newBinary, delta);
                    evaluateTopicViewsOnUpdate(
                        currentEvaluationContext,
                        oldBinary,
                        delta,
                        newBinary);
                } else {
                    recordDeltaUpdate(newBinary, delta);
                }
            }
        }
    }

    @Override
    public LoadMessageFactory getLoadMessagesFactory() {
        final IBytes value = getRetainedBinaryValue();
        if (value != null) {
            // The load-message factory captures the value held at this call; a non-retaining topic
            // yields no messages.
            return mt -> new TopicLoadMessage(mt, value);
        }
        return mt -> TopicLoadMessages.NO_MESSAGES;
    }

    @Override
    public final void releaseThrottle(long now) {
        // Takes the source lock before this lock, the order that updateBytesAndValuesMetrics
        // asserts for the store path.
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
        // Returns the instance itself, the same monitor named by the @GuardedBy("this") fields.
        return this;
    }

    @FunctionalInterface
    interface ThrottlerFactory<V> {
        /**
         * Lets the protected constructor build a throttler bound to this topic and its throttling
         * settings.
         */
        Throttler<V> create(Throttling throttling, Throttler.ThrottlerCapableTopic<V> topic);
    }

}
