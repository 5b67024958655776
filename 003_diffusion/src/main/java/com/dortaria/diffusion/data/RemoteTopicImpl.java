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
 * A local representation of a topic stored in a remote server.
 *
 *
 * @param <V> the value class
 */
@ThreadSafe
class RemoteTopicImpl<V> implements RemoteTopic {

	/**
	 * An instance of {@link RemoteServerMetrics} that does nothing.
	 */
	private static final RemoteServerMetrics NULL_METRICS = count -> {
	};

	/**
	 * The path of the topic.
	 */
	private final String thePath;

	/**
	 * Unique identifier for topic
	 */
	private final int theTopicId;

	/**
	 * The specification of the topic.
	 */
	private final InternalTopicSpecification<V> theSpecification;

	/**
	 * The removal monitor for the topic.
	 */
	private final TopicRemovalMonitor theTopicRemovalMonitor;

	/**
	 * The context for this topic.
	 */
	private final RemoteServerContext theRemoteServerContext;

	/**
	 * Whether this object is disposed or not
	 */
	@GuardedBy("lock()")
	private boolean isDisposed;

	/**
	 * The set of topic view contexts.
	 */
	@GuardedBy("lock()")
	private TopicViewContext[] theContexts = ReferenceSourceUtils.NO_CONTEXTS;

	/**
	 * The value held by the topic.
	 */
	@GuardedBy("lock()")
	private IBytes theValue;

	/**
	 * Create an instance.
	 *
	 * @param path                 the topic path
	 * @param topicId              unique topic ID for topic
	 * @param specification        the remote topic specification
	 * @param topicRemovalMonitor  the topic removal monitor
	 * @param remoteServerContext  the context for this topic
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
		// The value stays null until the first full update, and length treats that as zero bytes.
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
	public final String getServerName() {
		return theRemoteServerContext.getServerName();
	}

	@Override
	public final InternalTopicSpecification<V> getTopicSpecification() {
		return theSpecification;
	}

	protected final DataType<V> getDataType() {
		return theSpecification.getDataType();
	}

	@Override
	public final void applyUpdate(IBytes value) {
		synchronized (lock()) {
			// The old value is captured before doUpdate replaces theValue, so topic views see the
			// value being overwritten. Holding the lock keeps another update from running between
			// the two steps.
			final IBytes oldValue = theValue;

			// Call an overridable method
			doUpdate(value);

			evaluateTopicViewsOnUpdate(
				null,
				oldValue,
				null,
				value);
		}
	}

	/**
	 * Perform an update to the value of the topic.
	 *
	 * @param value the new topic value
	 */
	protected void doUpdate(IBytes value) {
		// Going through storeValue keeps the metrics in step with the stored value.
		storeValue(value);
	}

	@Override
	public final void applyDelta(IBytes delta) {
		synchronized (lock()) {
			// A delta can only be applied on top of a full value, so an update must have arrived
			// first. The field is null from construction until then.
			assert theValue != null;

			final IBytes oldValue = theValue;

			// Call an overridable method
			doApplyDelta(delta);

			// Views are given theValue after the delta has been applied, along with the delta
			// itself.
			evaluateTopicViewsOnUpdate(
				null,
				oldValue,
				delta,
				theValue);
		}
	}

	/**
	 * Get the metrics for this topic.
	 *
	 * @return the metrics for this topic
	 */
	protected final RemoteServerMetrics getMetrics() {
		synchronized (lock()) {
			// After removal a no-op is returned, so late updates or deltas do not change the
			// server's byte count.
			return isDisposed ? NULL_METRICS : theRemoteServerContext.getMetrics();
		}
	}

	/**
	 * Apply the given delta to the topic.
	 *
	 * @param delta The delta to be applied
	 */
	protected void doApplyDelta(IBytes delta) {
		final DeltaType<Bytes, BinaryDelta> deltaType = getDataType().serializedBinaryDeltaType();
        final BinaryDelta binaryDelta = deltaType.readDelta(delta);
        // The delta is applied to the current retained bytes, and the result is stored through
        // storeValue so the metrics track the size change.
        storeValue(IBytes.toIBytes(deltaType.apply(theValue, binaryDelta)));
	}

	/**
	 * Store the value in the topic field representing the value
	 *
	 * @param value the value
	 */
	protected final void storeValue(final IBytes value) {
		// Metrics must be updated before the assignment, because updateMetrics reads theValue as
		// the size being replaced.
		updateMetrics(value);
		theValue = value;
	}

	/**
	 * Update the metrics, given the new value and the value it replaces.
	 *
	 * @param newValue The new value for the topic
	 */
	protected void updateMetrics(final IBytes newValue) {
		final long oldSize = length(theValue);
		final long newSize = length(newValue);
		// This records the change in size, not the size itself. Replacing a 10 byte value with a
		// 25 byte one adds 15, and shrinking it back adds -15.
		getMetrics().addBytes(newSize - oldSize);
	}

	/**
	 * @param bytes may be null
	 * @return the length of the bytes, or 0 if null or the data type's
	 *         null value
	 */
	private long length(final IBytes bytes) {
		// A null field counts as zero bytes. For types that support null values, the data type's
		// encoding of null also counts as zero, so clearing a value releases its whole size from
		// the metrics.
		if (bytes == null ||
			(UniversalTopicImpl.supportsNullValues(getTopicType()) && bytes.equals(getDataType().toBytes(null)))) {
			return 0L;
		}
		else {
			return bytes.length();
		}
	}

	@Override
	public final IBytes getRetainedBinaryValue() {
		synchronized (lock()) {
			return theValue;
		}
	}

	@Override
	public final IBytes getBinaryValueForTopicViewEvaluations() {
		return getRetainedBinaryValue();
	}

	@Override
	public final void addTopicViews(List<TopicViewContext> contexts) {
		synchronized (lock()) {
			theContexts = ReferenceSourceUtils.addContexts(this, theContexts, contexts);
		}
	}

	@Override
	public final void replaceTopicView(
		TopicViewContext context,
		TopicViewPrecedence precedence) {

		synchronized (lock()) {
			theContexts = ReferenceSourceUtils.replaceContext(theContexts, context, precedence);
		}
	}

	@Override
	public final void evaluateTopicViewsOnUpdate(
		TopicViewEvaluationContextUpdate currentEvaluationContext,
		IBytes oldValue,
		IBytes delta,
		IBytes newValue) {

		synchronized (lock()) {
			ReferenceSourceUtils.evaluateContextsOnUpdate(
				this,
				theContexts,
				currentEvaluationContext,
				oldValue,
				newValue,
				delta);
		}
	}

	@Override
	public final Evaluator.EvaluateAdds reevaluateTopicViewForUpdate(
		String viewName,
		IBytes oldValue,
		ReferenceTopicRemover remover) {
		synchronized (lock()) {
			return
				ReferenceSourceUtils.reevaluateContextForUpdate(
					this,
					theContexts,
					viewName,
					oldValue,
					remover);
		}
	}

	@Override
	public final void reevaluateTopicViewForAdds(String viewName) {
		synchronized (lock()) {
			ReferenceSourceUtils.reevaluateContextForAdds(
				this,
				theContexts,
				viewName);
		}
	}

	@Override
	public final boolean onTopicViewRemoved(String viewName) {
		synchronized (lock()) {
			final int size = theContexts.length;
			theContexts = ReferenceSourceUtils.removeContext(viewName, theContexts);
			// This is true only when a context with that view name was removed, shown by the array
			// getting shorter.
			return theContexts.length < size;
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
			return theContexts.length != 0;
		}
	}

	@Override
	public final void onRemoved() {
		synchronized (lock()) {
			getMetrics().addBytes(-byteCount());
			// The byte count is subtracted before this flag is set. Once the topic is disposed,
			// getMetrics returns the no-op metrics, so a later subtraction would be lost and the
			// removed value would stay counted.
			isDisposed = true;
			// Dropping the contexts means any update arriving after removal evaluates no topic
			// views.
			theContexts = ReferenceSourceUtils.NO_CONTEXTS;
		}
	}

	/**
	 * @return a long value representing the number of bytes of value that this topic currently handles
	 */
	protected long byteCount() {
		// getRetainedBinaryValue takes the same lock, which is reentrant when this is called from
		// onRemoved.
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
		theRemoteServerContext
			.getTopicContext()
			.getFileDiagnosticLogger()
			.dumpTopicValue(thePath, value);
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
