package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.statistics.RemoteServerMetrics;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.views.Evaluator;
import com.dortaria.diffusion.topics.views.ReferenceTopicRemover;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewContext;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextFactory;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewPrecedence;

import java.util.List;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Representation of a topic on a remote server.
 *
 * @param <V> Value type of topic's data.
 *
 */
@ThreadSafe
/* package */ class RemoteTopicImpl<V> implements RemoteTopic {

    /**
     * Discards every count, so updates after disposal leave the remote server's byte total
     * unchanged.
     */
    private static final RemoteServerMetrics NULL_METRICS = count -> {};

    /**
     * The topic path.
     */
    private final String thePath;

    /**
     * The topic identifier.
     */
    private final int theTopicId;

    /**
     * The specification of the topic.
     */
    private final InternalTopicSpecification<V> theSpecification;

    /**
     * Used to track when the topic or a parent of a topic is removed.
     */
    private final TopicRemovalMonitor theTopicRemovalMonitor;

    /**
     * Context of the remote server holding the topic.
     */
    private final RemoteServerContext theRemoteServerContext;

    /**
     * Has the remote topic been completely disposed of?
     */
    @GuardedBy("lock()")
    private boolean isDisposed;

    /**
     * The array of evaluation contexts.
     */
    @GuardedBy("lock()")
    private TopicViewContext[] theContexts = ReferenceSourceUtils.NO_CONTEXTS;

    /**
     * The serialised value of the topic.
     */
    @GuardedBy("lock()")
    private IBytes theValue;

    /**
     * Constructor.
     *
     * @param path the topic path.
     * @param topicId the topic identifier.
     * @param specification the specification of the topic.
     * @param topicRemovalMonitor the topic removal monitor.
     * @param remoteServerContext context of the remote server holding the topic.
     */
    RemoteTopicImpl(
        String path,
        int topicId,
        InternalTopicSpecification<V> specification,
        TopicRemovalMonitor topicRemovalMonitor,
        RemoteServerContext remoteServerContext) {
        thePath = path;
        theTopicId = topicId;
        theSpecification = specification;
        theTopicRemovalMonitor = topicRemovalMonitor;
        theRemoteServerContext = remoteServerContext;

        // The value stays null until the first full update, and length counts null as zero bytes.
        theValue = null;
    }

    @Override
    public final String getPath() {
        return thePath;
    }

    @Override
    public final int getTopicId() {
        return theTopicId;
    }

    @Override
    public final TopicType getTopicType() {
        return theSpecification.getType();
    }

    @Override
    public final TopicState getTopicState() {
        return TopicState.REMOTE;
    }

    @Override
    public final boolean isReplicated() {
        return false;
    }

    @Override
    public final boolean isPersistent() {
        return false;
    }

    @Override
    public final boolean isRemoved() {
        return false;
    }

    @Override
    public final String getServerName() {
        return theRemoteServerContext.getServerName();
    }

    @Override
    public final InternalTopicSpecification<V> getTopicSpecification() {
        return theSpecification;
    }

    /**
     * @return the {@link DataType} of the topic.
     */
    protected final DataType<V> getDataType() {
        return theSpecification.getDataType();
    }

    @Override
    public final void applyUpdate(IBytes value) {
        synchronized (lock()) {
            // The old value is captured under the same lock as the replacement, so views always
            // receive a matching old and new pair.
            final IBytes oldValue = theValue;

            doUpdate(value);

            // Update evaluation starts with no current evaluation context.
            evaluateTopicViewsOnUpdate(null, oldValue, null, value);
        }
    }

    /**
     * Perform the actual update for the inheriting
     * {@link #applyUpdate(IBytes)}. Only the called method body can
     * be varied, the rest of the method is unchanged.
     *
     * @param value the new topic value.
     */
    protected void doUpdate(IBytes value) {
        storeValue(value);
    }

    @Override
    public final void applyDelta(IBytes delta) {
        synchronized (lock()) {
            // A delta can only be applied to an existing value, so a full update must have been
            // applied first; the assertion only runs when assertions are enabled.
            assert theValue != null;

            // We must get the old value before it is replaced
            final IBytes oldValue = theValue;

            doApplyDelta(delta);

            // By this point theValue holds the value produced by applying the delta.
            evaluateTopicViewsOnUpdate(null, oldValue, delta, theValue);
        }
    }

    /**
     * @return metrics for this remote server or a null implementation if
     * this topic has been disposed of.
     */
    protected final RemoteServerMetrics getMetrics() {
        synchronized (lock()) {
            return isDisposed ? NULL_METRICS : theRemoteServerContext.getMetrics();
        }
    }

    /**
     * Perform the actual delta for the inheriting
     * {@link #applyDelta(IBytes)}. Only the called method body can
     * be varied, the rest of the method is unchanged.
     *
     * @param delta the topic delta.
     */
    protected void doApplyDelta(IBytes delta) {
        // Deltas always work on the serialised binary form, whatever the topic's value type.
        final DeltaType<Bytes, BinaryDelta> deltaType = getDataType().serializedBinaryDeltaType();

        final BinaryDelta binaryDelta = deltaType.readDelta(delta);
        // The delta is applied to the serialised current value, and the result goes through
        // storeValue so that metrics reflect the size change.
        storeValue(IBytes.toIBytes(deltaType.apply(theValue, binaryDelta)));
    }

    /**
     * Store a new topic value, adjusting metrics accordingly.
     *
     * @param value the new topic value
     */
    protected final void storeValue(IBytes value) {
        // The metrics update has to run before the assignment, because updateMetrics measures the
        // outgoing value from theValue. For example, replacing 10 bytes with 25 bytes adds 15.
        updateMetrics(value);
        theValue = value;
    }

    /**
     * Update metrics for the topic value change.
     *
     * @param newValue the new topic value.
     */
    protected void updateMetrics(IBytes newValue) {
        final long oldSize = length(theValue);
        final long newSize = length(newValue);

        getMetrics().addBytes(newSize - oldSize);
    }

    /**
     * Get the length of a serialized value, taking in to account special
     * values.
     *
     * @param bytes the bytes.
     *
     * @return the length of a serialised value.
     */
    private long length(IBytes bytes) {
        // Don't count null or empty values
        if (bytes == null
            || (UniversalTopicImpl.supportsNullValues(getTopicType())
            && bytes.equals(getDataType().toBytes(null)))) {
            // A null value, or the serialised null of a type that supports null values, counts as
            // zero bytes, so adding and removing such values leaves the metrics unchanged.
            return 0;
        }

        return bytes.length();
    }

    @Override
    public final IBytes getRetainedBinaryValue() {
        synchronized (lock()) {
            return theValue;
        }
    }

    @Override
    public final IBytes getBinaryValueForTopicViewEvaluations() {
        // View evaluations use the retained value, so they see the latest value that has been
        // applied.
        return getRetainedBinaryValue();
    }

    @Override
    public final void addTopicViews(List<TopicViewContext> contexts) {
        synchronized (lock()) {
            theContexts =
                ReferenceSourceUtils
                    .addContexts(this, theContexts, contexts);
        }
    }

    @Override
    public final void replaceTopicView(TopicViewContext context, TopicViewPrecedence precedence) {
        synchronized (lock()) {
            theContexts =
                ReferenceSourceUtils
                    .replaceContext(theContexts, context, precedence);
        }
    }

    @Override
    public final void evaluateTopicViewsOnUpdate(
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes oldValue,
        IBytes delta,
        IBytes newValue) {
        synchronized (lock()) {
            // hasTopicViews takes the same lock again, which is allowed because Java monitors are
            // reentrant.
            if (hasTopicViews()) {
                ReferenceSourceUtils.evaluateContextsOnUpdate(this, theContexts, currentEvaluationContext, oldValue, newValue, delta);
            }
        }
    }

    @Override
    public final Evaluator.EvaluateAdds reevaluateTopicViewForUpdate(
        String viewName,
        IBytes oldValue,
        ReferenceTopicRemover remover) {
        synchronized (lock()) {
            return ReferenceSourceUtils.reevaluateContextForUpdate(this, theContexts, viewName, oldValue, remover);
        }
    }

    @Override
    public final void reevaluateTopicViewForAdds(String viewName) {
        synchronized (lock()) {
            ReferenceSourceUtils.reevaluateContextForAdds(this, theContexts, viewName);
        }
    }

    @Override
    public final boolean onTopicViewRemoved(String viewName) {
        synchronized (lock()) {
            int length = theContexts.length;
            theContexts = ReferenceSourceUtils.removeContext(viewName, theContexts);
            // Returns true only when a context with that view name was actually removed, which
            // shows up as a shorter array.
            return theContexts.length < length;
        }
    }

    @Override
    public final TopicViewEvaluationContextFactory getTopicViewEvaluationContextFactory() {
        return theRemoteServerContext.getTopicContext().getTopicViewEvaluationContextFactory();
    }

    @Override
    public final boolean isTopicViewReady() {
        return true;
    }

    @Override
    public final boolean hasTopicViews() {
        synchronized (lock()) {
            // This is an identity comparison, so only the shared NO_CONTEXTS instance counts as
            // having no views.
            return theContexts != ReferenceSourceUtils.NO_CONTEXTS;
        }
    }

    @Override
    public final void onRemoved() {
        synchronized (lock()) {
            // The retained bytes are subtracted before isDisposed is set, because getMetrics
            // returns NULL_METRICS once the topic is disposed and the subtraction would otherwise
            // be dropped.
            getMetrics().addBytes(-byteCount());

            isDisposed = true;
            // Views are notified while theContexts still holds them, and only then cleared.
            ReferenceSourceUtils.notifyViewsOfTopicRemoval(this, theContexts);
            theContexts = ReferenceSourceUtils.NO_CONTEXTS;
        }
    }

    /**
     * @return the number of bytes that this topic is using.
     */
    protected long byteCount() {
        return length(getRetainedBinaryValue());
    }

    @Override
    public final boolean isJSON() {
        return theSpecification.getType() == TopicType.JSON;
    }

    @Override
    public final TopicRemovalMonitor getTopicRemovalMonitor() {
        return theTopicRemovalMonitor;
    }

    @Override
    public final void dumpTopicValue(IBytes value) {
        theRemoteServerContext.getTopicContext().getFileDiagnosticLogger().dumpTopicValue(thePath, value);
    }

    @Override
    public final boolean isPrincipalAuthorised(AuthenticatedPrincipal principal) {
        return theSpecification.isPrincipalAuthorised(principal);
    }

    @Override
    public final String toString() {
        return "RemoteTopic [Path=" + thePath + "]";
    }
}
