/*
 * A reference topic that presents another topic's value. Value reads, size information and the
 * lock are all delegated to valueTopic, while matchedTopic and topicView record which source topic
 * and view created it. Values arrive through newValue and newDelta: each broadcasts to the
 * multiplexers first and then evaluates any views attached to this topic, so a reference topic can
 * itself feed further views. Because lock() returns the value topic's lock, the inherited context
 * array and lastUpdateNumber are guarded by the same monitor as the value topic. canBeUpdatedBy
 * accepts each evaluation update number only once.
 */
package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.command.commands.fetch.SimpleTopicSizeInfo;
import com.dortaria.diffusion.command.commands.fetch.TimeSeriesSizeInfo;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.multiplexer.server.BroadcastMultiplexerEvent;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewUtils;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The implementation of a reference topic.
 * <p>
 * A reference topic has a single watching topic view and a
 * single referenced topic.
 *
 */
@ThreadSafe
public class ReferenceTopicImpl
    extends ReferenceSourceImpl
        implements ReferenceTopic {

    // The topic used to store values.
    private final ReferenceSource valueTopic;

    // The only referenced topic.
    private final ReferenceSource matchedTopic;

    // The watching topic view.
    private final TopicViewModel topicView;

    // Update number of the last evaluation context that updated this topic.
    @GuardedBy("lock()")
    private long lastUpdateNumber = 0;

    /**
     * Constructor.
     */
    ReferenceTopicImpl(
        final String path,
        final TopicContext context,
        final int topicId,
        final TopicState initialState,
        final InternalTopicSpecification<?> topicSpecification,
        final ReferenceSource valueTopic,
        final ReferenceSource matchedTopic,
        final TopicViewModel topicView) {
        super(
            path,
            context,
            topicId,
            initialState,
            topicSpecification);

        this.valueTopic = valueTopic;
        this.matchedTopic = matchedTopic;
        this.topicView = topicView;
    }

    /**
     * Nothing is stored here, because value reads are delegated to valueTopic.
     */
    @Override
    public void initialiseValue(IBytes initialValue) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * This is implemented by checking that the matched topic and view is
     * the same as passed in.
     */
    @Override
    public final boolean wasCreatedBy(
        final ReferenceSource source,
        final TopicViewModel requestingTopicView) {
        // Both checks compare by identity, not by equals.
        return source == matchedTopic &&
            requestingTopicView == topicView;
    }

    @Override
    public final boolean canBeUpdatedBy(final TopicViewEvaluationContextUpdate evaluationContext) {
        // Accepts the first call for an update number and rejects repeats: 7 then 7 gives true
        // then false, and a later 8 gives true. Because lastUpdateNumber starts at 0, a first
        // context numbered 0 is rejected. The field is guarded by lock(), which this method does
        // not take, so callers must hold it.
        final long contextUpdateNumber = evaluationContext.getUpdateNumber();
        if (contextUpdateNumber != lastUpdateNumber) {
            lastUpdateNumber = contextUpdateNumber;

            return true;
        }

        return false;
    }

    @Override
    public IBytes getRetainedBinaryValue() {
        return valueTopic.getRetainedBinaryValue();
    }

    @Override
    public IBytes getBinaryValueForTopicViewEvaluations() {
        return valueTopic.getBinaryValueForTopicViewEvaluations();
    }

    @Override
    public final ReferenceSource getValueTopic() {
        return valueTopic;
    }

    @Override
    public FetchTopicSizeInfo getSizeInfo() {
        // With no retained value on the value topic, no size information is reported.
        if (valueTopic.getRetainedBinaryValue() == null) {
            // No value yet
            return FetchTopicSizeInfo.NO_TOPIC_SIZE_INFO;
        }

        if (valueTopic.getTopicType() == TopicType.TIME_SERIES) {
            // This cast assumes that any value topic of type TIME_SERIES is a TimeSeriesTopicImpl.
            TimeSeriesTopicImpl topic = (TimeSeriesTopicImpl) valueTopic;
            int events = topic.getSizeInfo().valueCount();

            // Only the value topic's event count is reported; the other figures are zero.
            return new TimeSeriesSizeInfo(0, events, 0L);
        }
        else {
            return new SimpleTopicSizeInfo(0);
        }
    }

    @Override
    public final ReferenceSource getMatchedTopic() {
        return matchedTopic;
    }

    @Override
    public final TopicViewModel getTopicView() {
        return topicView;
    }

    @Override
    public Object lock() {
        // Sharing the value topic's monitor means that locking either topic guards this topic's
        // state too.
        return valueTopic.lock();
    }

    @Override
    public void newValue(
        final TopicViewEvaluationContextUpdate currentEvaluationContext,
        final IBytes oldValue,
        final IBytes newValue) {
        // Null values must be translated before being published so they
        // can be understood by clients.
        final IBytes newValueToPublish = newValue == null ? TopicViewUtils.CBOR_NULL : newValue;

        // Subscribers are sent the value before this topic's own views are evaluated.
        forEachMultiplexer(
            state -> state.publishValueToReferenceTopic(this, newValueToPublish));

        evaluateTopicViewsOnUpdate(
            currentEvaluationContext,
            oldValue,
            null,
            newValue);
    }

    @Override
    public void newDelta(
        final TopicViewEvaluationContextUpdate currentEvaluationContext,
        final IBytes oldValue,
        final IBytes delta,
        final IBytes newValue) {
        forEachMultiplexer(
            state -> state.publishDeltaToReferenceTopic(
                this,
                newValue,
                delta));

        evaluateTopicViewsOnUpdate(
            currentEvaluationContext,
            oldValue,
            delta,
            newValue);
    }

    /**
     * {@inheritDoc}
     * <p>
     * This is implemented by checking for the topic view being used.
     */
    @Override
    public final boolean isPrincipalAuthorised(final AuthenticatedPrincipal principal) {
        // The principal that owns the creating topic view is also authorised, even if the
        // inherited check fails.
        return super.isPrincipalAuthorised(principal) ||
            topicView.getAuthenticatedPrincipal().getPrincipal().equals(principal.getPrincipal());
    }

    /**
     * Execute a {@link BroadcastMultiplexerEvent} for all currently subscribed
     * multiplexers.
     *
     * @param event the {@link BroadcastMultiplexerEvent}
     */
    protected final void forEachMultiplexer(BroadcastMultiplexerEvent event) {
        // The check runs only when assertions are enabled.
        assert !isRemoved() : this + " is removed - lock not acquired?";

        getContext().getMultiplexerManager().broadcast(event);
    }

    @Override
    public final boolean isTopicViewReady() {
        // Reference topics always report that they are ready for views.
        return true;
    }
}
