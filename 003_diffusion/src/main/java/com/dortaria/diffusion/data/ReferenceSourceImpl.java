/*
 * Keeps the topic view contexts for a topic that can feed topic views, and passes adds,
 * replacements, removals and evaluations on to ReferenceSourceUtils. Each change swaps in a new
 * interned array rather than editing the old one. Nearly every access holds lock(), so a subclass
 * that overrides lock() decides which monitor guards the array. The shared NO_CONTEXTS array
 * doubles as the marker that no view needs the value. Removing the last context, or the topic
 * itself, calls onNoTopicViewNeedsValue.
 */
package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.views.Evaluator;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopicRemover;
import com.dortaria.diffusion.topics.views.TopicViewContext;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextFactory;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewPrecedence;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Base topic implementation for topics that can be the source of topic views.
 */
@ThreadSafe
abstract class ReferenceSourceImpl extends TopicImpl
    implements ReferenceSource {

  /**
   * This field is only ever replaced, never written into. Interned arrays with equal contents are
   * shared between sources, so editing one in place would change other sources' views.
   */
  @GuardedBy("lock()")
  private TopicViewContext[] theContexts = ReferenceSourceUtils.NO_CONTEXTS;

  ReferenceSourceImpl(
      String path,
      TopicContext context,
      int topicId,
      TopicState initialState,
      InternalTopicSpecification<?> specification) {

    super(path, context, topicId, initialState, specification);
  }

  // Implement ReferenceSource

  @Override
  public void addTopicViews(List<TopicViewContext> contexts) {
    synchronized (lock()) {
      // addContexts also evaluates the new views against the current retained value, so that
      // evaluation runs under the lock as well.
      theContexts = ReferenceSourceUtils.addContexts(this, theContexts, contexts);
    }
  }

  @Override
  public void replaceTopicView(TopicViewContext context, TopicViewPrecedence precedence) {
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

  /**
   * This method reads theContexts without taking lock(), unlike its siblings. The annotation
   * suppresses the multithreading warning that this unsynchronized read raises.
   */
  @SuppressFBWarnings("MT_CORRECTNESS")
  @Override
  public final Evaluator.EvaluateAdds reevaluateTopicViewForUpdate(
      String viewName,
      IBytes oldValue,
      ReferenceTopicRemover remover) {
    return ReferenceSourceUtils.reevaluateContextForUpdate(this, theContexts, viewName, oldValue, remover);
  }

  @Override
  public final void reevaluateTopicViewForAdds(String viewName) {
    synchronized (lock()) {
      ReferenceSourceUtils.reevaluateContextForAdds(this, theContexts, viewName);
    }
  }

  @Override
  public void onRemoved() {
    super.onRemoved();
    // The superclass removal runs first, before the context array is cleared under the lock.
    synchronized (lock()) {
      theContexts = ReferenceSourceUtils.NO_CONTEXTS;
      onNoTopicViewNeedsValue();
    }
  }

  @Override
  public final boolean onTopicViewRemoved(String viewName) {
    synchronized (lock()) {
      // The size is taken before removal because removeContext returns the same array when the
      // name is not found. For example, with 3 contexts, removing a present name gives length 2,
      // so the method returns true. An absent name leaves the length at 3 and returns false.
      // Removing the only context returns NO_CONTEXTS, and the hook fires.
      int size = theContexts.length;
      theContexts = ReferenceSourceUtils.removeContext(viewName, theContexts);
      if (theContexts.length == 0) {
        onNoTopicViewNeedsValue();
      }
      return theContexts.length < size;
    }
  }

  @Override
  public final TopicViewEvaluationContextFactory getTopicViewEvaluationContextFactory() {
    return getContext().getTopicViewEvaluationContextFactory();
  }

  /**
   * Test if a topic view needs the topic value.
   *
   * @return {@code true} if a topic view needs the topic value
   */
  protected final boolean topicViewNeedsValue() {
    // An identity check is enough here. Removing the last context yields NO_CONTEXTS itself, and
    // adds or replacements always produce non-empty arrays.
    return theContexts != ReferenceSourceUtils.NO_CONTEXTS;
  }

  /**
   * Called when no topic view needs a value for the topic. Note that
   * it is also called when the topic is removed.
   */
  protected void onNoTopicViewNeedsValue() {
  }

  @Override
  public boolean isJSON() {
    return getTopicSpecification().getType() == TopicType.JSON;
  }

  @Override
  public final void dumpTopicValue(IBytes value) {
    getContext().getFileDiagnosticLogger().dumpTopicValue(getPath(), value);
  }

  @Override
  public final boolean hasTopicViews() {
    synchronized (lock()) {
      return theContexts.length != 0;
    }
  }
}
