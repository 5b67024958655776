package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.List;

import net.jcip.annotations.GuardedBy;

/**
 * An extension of the basic topic to support reference topics in conjunction
 * with topic views.
 */
public interface ReferenceSource extends BasicTopic {

  /**
   * Get the latest published binary value. Note that this value may not be
   * the value in the underlying cache yet.
   *
   * @return the latest value published to this topic
   */
  IBytes getRetainedBinaryValue();

  /**
   * Get the binary value for evaluating topic views. This will always be
   * the value that is currently stored in the topic cache. This is not
   * necessarily the same as the retained binary value.
   *
   * @return the value used for topic view evaluations
   */
  IBytes getBinaryValueForTopicViewEvaluations();

  /**
   * Add topic views to the reference topic.
   *
   * @param viewContexts
   *          a list of topic view contexts to be added
   */
  @GuardedBy("com.dortaria.diffusion.api.internal.topic.TopicManagerImpl.theTopicsLock")
  void addTopicViews(List<TopicViewContext> viewContexts);

  /**
   * Replace a topic view in this reference topic.
   *
   * @param viewContext
   *          the topic view context
   * @param addedView
   *          the type of view added
   */
  @GuardedBy("com.dortaria.diffusion.api.internal.topic.TopicManagerImpl.theTopicsLock")
  void replaceTopicView(TopicViewContext viewContext,
      TopicViewPrecedence addedView);

  /**
   * Check whether a reference topic has any reference topic views attached to
   * it.
   *
   * @return {@code true} if the reference topic has any topic views attached,
   *         otherwise {@code false}
   */
  boolean hasTopicViews();

  /**
   * Check whether a reference topic has any reference topic views attached to
   * it and if there are, that they are ready.
   *
   * @return {@code true} if the reference topic has any topic views attached
   *         and they are ready, otherwise {@code false}
   */
  boolean isTopicViewReady();

  /**
   * Evaluate topic views on a change to this reference topic.
   *
   * @param evaluationContext
   *          the evaluation context
   * @param oldValue
   *          the previous value
   * @param newValue
   *          the new value
   * @param updateDelta
   *          the update delta
   */
  void evaluateTopicViewsOnUpdate(
      TopicViewEvaluationContextUpdate evaluationContext,
      IBytes oldValue,
      IBytes newValue,
      IBytes updateDelta);

  /**
   * Re-evaluate a topic view on the current topic value.
   *
   * @param viewName
   *          a unique topic view name
   * @param currentValue
   *          the current topic value
   * @param topicRemover
   *          topic remover to unsubscribe from the reference topic
   * @return the result of the evaluation
   */
  @GuardedBy("com.dortaria.diffusion.api.internal.topic.TopicManagerImpl.theTopicsLock")
  Evaluator.EvaluateAdds reevaluateTopicViewForUpdate(
      String viewName,
      IBytes currentValue,
      ReferenceTopicRemover topicRemover);

  /**
   * Re-evaluate a topic view's topic path expression.
   *
   * @param viewName
   *          a unique topic view name
   */
  @GuardedBy("com.dortaria.diffusion.api.internal.topic.TopicManagerImpl.theTopicsLock")
  void reevaluateTopicViewForAdds(String viewName);

  /**
   * Handle the case when a reference topic view has been removed.
   *
   * @param viewName
   *          a unique topic view name
   * @return {@code true} if the view was attached, otherwise {@code false}
   */
  @GuardedBy("com.dortaria.diffusion.api.internal.topic.TopicManagerImpl.theTopicsLock")
  boolean onTopicViewRemoved(String viewName);

  /**
   * Get the topic view evaluation context factory.
   *
   * @return the topic view evaluation context factory
   */
  TopicViewEvaluationContextFactory getTopicViewEvaluationContextFactory();

  /**
   * An indicator whether a topic is a JSON topic.
   *
   * @return {@code true} if topic is JSON, otherwise {@code false}
   */
  boolean isJSON();

  /**
   * Dump the value to the underlying topic cache.
   *
   * @param value
   *          the value to store
   */
  void dumpTopicValue(IBytes value);
}
