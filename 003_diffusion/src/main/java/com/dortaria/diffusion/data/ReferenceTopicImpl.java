/*
 * Stands for a topic produced by a topic view. It stores no value of its own: it reads values and
 * takes its lock from the value topic, so its updates are serialised with that topic. Values and
 * deltas pushed to it are broadcast to the multiplexers and then evaluated against any topic views
 * that use this topic as their source, through the inherited ReferenceSourceImpl logic. Size info
 * comes from the value topic. Authorisation also admits the principal of the view that created it.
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
 * A topic created by a topic view for a matched topic. Its value is that of
 * the value topic, and it shares the value topic's lock. Values and deltas
 * are published to subscribers through the multiplexers, and the topic may
 * itself be the source of further topic views.
 */
@ThreadSafe
public class ReferenceTopicImpl extends ReferenceSourceImpl implements ReferenceTopic {

  /**
   * This is the topic that supplies both the value and the lock.
   */
  private final ReferenceSource valueTopic;
  /**
   * Together with topicView, this identifies the creator; wasCreatedBy compares both by identity.
   */
  private final ReferenceSource matchedTopic;
  private final TopicViewModel topicView;

  /**
   * Most recent topic state update number applied to this topic.
   */
  @GuardedBy("lock() - which returns the valueTopic lock")
  private long lastUpdateNumber = 0L;

  ReferenceTopicImpl(
      String path,
      TopicContext context,
      int topicId,
      TopicState initialState,
      InternalTopicSpecification<?> specification,
      ReferenceSource valueTopic,
      ReferenceSource matchedTopic,
      TopicViewModel topicView) {

    super(path, context, topicId, initialState, specification);
    this.valueTopic = valueTopic;
    this.matchedTopic = matchedTopic;
    this.topicView = topicView;
  }

  /**
   * This is a no-op because every value read is delegated to valueTopic.
   */
  @Override
  public void initialiseValue(IBytes initialValue) {
    // The value is taken from the value topic
  }

  @Override
  public final boolean wasCreatedBy(ReferenceSource source, TopicViewModel requestingView) {
    return source == matchedTopic && requestingView == topicView;
  }

  @Override
  public final boolean canBeUpdatedBy(TopicViewEvaluationContextUpdate evaluationContext) {
    // This method accepts each update number once. For example, if lastUpdateNumber is 0 and the
    // context carries 5, it stores 5 and returns true, and a second call carrying 5 returns false.
    // Since the field starts at 0, a context numbered 0 is rejected even on its first call.
    long contextUpdateNumber = evaluationContext.getUpdateNumber();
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

  // Impl topic

  @Override
  public final ReferenceSource getValueTopic() {
    return valueTopic;
  }

  @Override
  public FetchTopicSizeInfo getSizeInfo() {
    FetchTopicSizeInfo info;
    // With no retained value, no size info is reported. A time series value topic is cast to
    // TimeSeriesTopicImpl to report its event count. Any other type reports a simple size of 0.
    if (valueTopic.getRetainedBinaryValue() == null) {
      info = FetchTopicSizeInfo.NO_TOPIC_SIZE_INFO;
    }
    else if (valueTopic.getTopicType() == TopicType.TIME_SERIES) {
      TimeSeriesTopicImpl topicImpl = (TimeSeriesTopicImpl) valueTopic;
      int events = topicImpl.getSizeInfo().valueCount();
      info = new TimeSeriesSizeInfo(0, events, 0L);
    }
    else {
      info = new SimpleTopicSizeInfo(0);
    }
    return info;
  }

  @Override
  public final ReferenceSource getMatchedTopic() {
    return matchedTopic;
  }

  @Override
  public final TopicViewModel getTopicView() {
    return topicView;
  }

  /**
   * Because of this override, theContexts in the superclass is guarded by the value topic's
   * monitor.
   */
  @Override
  public Object lock() {
    return valueTopic.lock();
  }

  // Methods from ReferenceTopic

  @Override
  public void newValue(TopicViewEvaluationContextUpdate currentEvaluationContext, IBytes oldValue, IBytes newValue) {
    // Subscribers receive CBOR null in place of a missing value, while view evaluation still gets
    // the raw null and a null delta.
    final IBytes newValueToPublish = newValue == null ? TopicViewUtils.CBOR_NULL : newValue;
    forEachMultiplexer(state -> state.publishValueToReferenceTopic(this, newValueToPublish));
    evaluateTopicViewsOnUpdate(currentEvaluationContext, oldValue, null, newValue);
  }

  @Override
  public void newDelta(
      TopicViewEvaluationContextUpdate currentEvaluationContext,
      IBytes oldValue,
      IBytes delta,
      IBytes newValue) {

    // Subscribers get both the new value and the delta, and the same delta then drives evaluation
    // of the dependent views.
    forEachMultiplexer(state -> state.publishDeltaToReferenceTopic(this, newValue, delta));
    evaluateTopicViewsOnUpdate(currentEvaluationContext, oldValue, delta, newValue);
  }

  @Override
  public final boolean isPrincipalAuthorised(AuthenticatedPrincipal principal) {
    // Access is granted if the usual check passes or the principal's name matches that of the
    // view's authenticated principal.
    return super.isPrincipalAuthorised(principal)
        || topicView.getAuthenticatedPrincipal().getPrincipal().equals(principal.getPrincipal());
  }

  private void forEachMultiplexer(BroadcastMultiplexerEvent event) {
    // This check only runs when assertions are enabled; broadcasting for a removed topic trips it.
    assert !isRemoved() : this + " is removed - lock not acquired?";
    getContext().getMultiplexerManager().broadcast(event);
  }

  @Override
  public final boolean isTopicViewReady() {
    // Reference topics always report ready, with no waiting on a view.
    return true;
  }
}
