package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;

/**
 * {@link TopicViewEvaluationContext} used to add data to a topic view.
 */
@Immutable
public final class TopicViewEvaluationContextAdd
    extends AbstractTopicViewEvaluationContext {

  /**
   * Create an evaluation context for an add.
   *
   * @param source the source to be evaluated
   * @param cursors CBOR cursors
   */
  TopicViewEvaluationContextAdd(ReferenceSource source,
      Cursors cursors) {

    super(source, cursors);
  }

  /**
   * The annotation names the topics lock that callers are expected to hold when evaluating an add.
   */
  @Override
  @GuardedBy("com.dortaria.diffusion.api.internal.topic.TopicManagerImpl.theTopicsLock")
  public void add(
      ChainNode nextNode,
      TopicViewContext viewContext,
      PathStack path,
      IBytes newValue) {
    // Add contexts pass the event straight to the node's add.
    nextNode.add(this, viewContext, path, newValue);
  }

  @Override
  protected TopicViewEvaluationContext newInstance(ReferenceSource source,
      Cursors cursors) {
    // Derived contexts keep the add behaviour while taking the new source and cursors.
    return new TopicViewEvaluationContextAdd(source, cursors);
  }
}
