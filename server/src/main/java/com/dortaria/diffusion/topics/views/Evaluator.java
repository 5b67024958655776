package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.List;

/**
 * Evaluates the update and add notifications for a topic,
 * providing evaluation contexts for both the addition of
 * one or more new sub-topics (along with a value) from a
 * derived topic of the view and for add / remove / update
 * of a derived topic itself.
 *
 */
public interface Evaluator {

  /**
   * Create a topic-view evaluator to evaluate updates to existing
   * topics and additions of new topics.
   *
   * @param pathMappings
   *          a list of path mappings
   * @param transformations
   *          a list of value transformations
   * @param valueMappingPointer
   *          an optional JSON pointer for mapping the topic
   *          value to a sub-value
   * @param topicType
   *          an optional topic type to which this view
   *          applies (may be null)
   *
   * @return an evaluator
   */
  static Evaluator create(
      List<PathMapping> pathMappings,
      List<Transformation> transformations,
      JSONPointer valueMappingPointer,
      TopicType topicType) {

    // A new builder is made on every call because the builder keeps state while building and is
    // not thread safe. Both lists must be non-null, since their sizes are read. The result must
    // contain at least one node besides the terminator, or the builder's assertion fails when
    // assertions are enabled.
    return new EvaluatorBuilder(pathMappings, transformations, valueMappingPointer, topicType).build();
  }

  /**
   * Evaluates the addition of a new derived topic of the view.
   *
   * @param context
   *          containing information about the addition of one or
   *          more derived topics of the view
   * @param viewContext the view context that will be used for
   *                    callbacks during the evaluation
   * @param value
   *          the value of the new topic
   */
  void evaluateAdds(
      final TopicViewEvaluationContextAdd context,
      final TopicViewContext viewContext,
      final IBytes value);

  /**
   * Evaluates updates to an existing derived topic of the view.
   *
   * @param context
   *          the update evaluation context
   * @param viewContext
   *          the view context that will be used for callbacks during the evaluation
   * @param oldValue
   *          the old value of the topic being updated
   * @param newValue
   *          the new value of the topic being updated
   * @param delta
   *          the delta between the values (may be null)
   */
  void evaluateUpdate(final TopicViewEvaluationContextUpdate context,
                      final TopicViewContext viewContext,
                      final IBytes oldValue,
                      final IBytes newValue,
                      final IBytes delta);

  /**
   * Re-evaluates updates to an existing derived topic of the view.
   *
   * @param derivedTopicSource
   *          the existing source for the derived topic
   * @param viewContext
   *          the view context that will be used for callbacks during the evaluation
   * @param oldValue
   *          the old value of the topic being updated
   * @param newValue
   *          the new value of the topic being updated
   * @param remover
   *          the remover used to remove a mapped sub-topic
   *
   * @return callback to perform the adds
   */
  EvaluateAdds reevaluateUpdate(
      final ReferenceSource derivedTopicSource,
      final TopicViewContext viewContext,
      final IBytes oldValue,
      final IBytes newValue,
      final ReferenceTopicRemover remover);

  /**
   * Indicate whether the given topic type is a valid source
   * for the view.
   *
   * @param targetDetails
   *          Topic specification containing details of a source topic
   *
   * @return {@code true} if the topic type is valid, otherwise {@code false}
   */
  boolean appliesTo(TopicSpecification targetDetails);

  /**
   * Indicate whether the evaluator needs complete, independent values
   * to be dispatched.
   *
   * @return {@code true} if independent values are needed, otherwise {@code false}
   */
  boolean needsIndependentValue();

  /**
   * Returns the constant of the first path mapping if it is a
   * constant mapping, or an empty string otherwise.
   *
   * @return the prefix or an empty string
   */
  String getPathPrefix();

  /**
   * Indicate whether evaluation involving this evaluator needs
   * a cursor on the source topic value.
   *
   * @return {@code true} if it needs a cursor, otherwise {@code false}
   */
  boolean usesCursors();

  /**
   * @return
   *   {@code true} if there is a {@linkplain PathMapping} that is directly dependent on the
   *      value.
   */
  boolean valueDependentPathMapping();

  /**
   * Map a time series event value for use in the evaluation.
   *
   * @param event
   *          the event value
   *
   * @return a mapped value appropriate for the time series
   */
  IBytes mapTimeSeriesValue(IBytes event);

  /**
   * Indicate whether evaluation involving this evaluator needs
   * {@link TopicViewEvaluationContext#getForeignScalar} to be called.
   *
   * @return {@code true} if it might, otherwise {@code false}
   */
  boolean hasForeignPathMappings();

  /**
   * Notification that a source topic has been removed, so that state kept for it can be discarded.
   *
   * @param topic the removed topic
   */
  void onTopicRemoved(ReferenceSource topic);

  /**
   * Callback to calculate adds for a re-evaluation update of derived topics.
   */
  @FunctionalInterface
  interface EvaluateAdds {

    /**
     * Perform the adds.
     */
    void evaluate();

  }

}
