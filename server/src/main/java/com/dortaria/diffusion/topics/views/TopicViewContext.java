package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatchException;
import com.dortaria.diffusion.json.patch.operations.PatchOperation;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

/**
 * Top level view context.
 * 
 */
public interface TopicViewContext {

  /**
   * @return the model for this view
   */
  TopicViewModel getView();

  /**
   * @return the authenticated principal for this view
   */
  AuthenticatedPrincipal getPrincipal();

  /**
   * @return the name of this view
   */
  String getViewName();

  /**
   * <p>
   * Tests if this view context appears in the same position as the other view context,
   * according to the provided precedence,
   * or appears before the other view context.
   * </p>
   *
   * @param otherContext A context to compare with this one.
   * @param precedence Dictates how to resolve conflicts/ties.
   *
   * @return <code>true</code> if the other view context appears in the same location as this view context according to the provided
   * precedence; otherwise <code>false</code>.
   */
  boolean precedes(TopicViewContext otherContext, TopicViewPrecedence precedence);

  /**
   * Transform a value from a time series reference topic.<br>
   * This will extract the value and event metadata from the IBytes and transform it
   * using the topic view's transformation.
   * 
   * @param value the value to transform
   * @return the transformed value
   */
  IBytes mapTimeSeriesValue(IBytes value);

  /**
   * Evaluate Add() operations for this topic view
   * 
   * @param evaluationContext the evaluation context
   * @param value the value of the reference topic
   */
  void evaluateAdds(
      TopicViewEvaluationContextAdd evaluationContext,
      IBytes value);

  /**
   * Evaluate Update() operations for this topic view
   * 
   * @param context evaluation context
   * @param oldValue old value
   * @param newValue new value
   * @param delta delta, if available
   */
  void evaluateUpdate(
      TopicViewEvaluationContextUpdate context,
      IBytes oldValue,
      IBytes newValue,
      IBytes delta);

  /**
   * Sends a request to reevaluate an update.
   *
   * @param source the source reference topic
   * @param value the topic value
   */
  void requestReevaluateUpdate(ReferenceSource source, IBytes value);

  /**
   * Evaluate the view for the provided reference topic, new and old values.
   *
   * @param source the source reference topic
   * @param oldValue the old value
   * @param newValue the new value
   * @param remover topic remover (may be <code>null</code>)
   * @return the evaluation context
   */
  Evaluator.EvaluateAdds reevaluateUpdate(
      ReferenceSource source,
      IBytes oldValue,
      IBytes newValue,
      ReferenceTopicRemover remover);

  /**
   * Update a reference topic.
   * 
   * @param topicName name of the target topic
   * @param context evaluation context
   * @param oldValue old value
   * @param newValue new value
   * @param delta delta, if available
   */
  void updateReferenceTopic(
      String topicName,
      TopicViewEvaluationContextUpdate context,
      IBytes oldValue,
      IBytes newValue,
      IBytes delta);

  /**
   * Add a reference topic.
   * 
   * @param topicName name of the target topic
   * @param source the reference source
   * @param value the topic value
   */
  void addReferenceTopic(
      String topicName,
      ReferenceSource source,
      IBytes value);

  /**
   * Add or update a reference topic, if the view requires topics to be
   * preserved.
   * 
   * @param targetTopic name of the target topic
   * @param source the reference source
   * @param context evaluation context
   * @param value old value
   */
  void updateOrAddPreservedReferenceTopic(
      String targetTopic,
      ReferenceSource source,
      TopicViewEvaluationContextUpdate context,
      IBytes value);

  /**
   * @return <code>true</code> if the view uses cursors to navigate JSON content
   */
  boolean usesCursors();

  /**
   * Get the reference topic for the provided topic path.
   * 
   * @param topicPath the topic path
   * @return the reference topic {@link ReferenceSource} or <code>null</code> if
   *         it does not exist.
   */
  ReferenceSource getTopicForView(String topicPath);

  /**
   * Get the reference topic for the provided index.
   * 
   * @param index the reference topic index
   * @return the reference topic {@link ReferenceSource} or <code>null</code> if
   *         it does not exist.
   */
  ReferenceSource getTopicForView(int index);

  /**
   * Replace all separators with internal separator, if a separator is defined.
   * 
   * @param scalar the scalar to replace separators
   * @return a scalar with the separator replaced (if a separator was found)
   */
  CborScalar replaceSeparator(CborScalar scalar);

  /**
   * Replace all separators with internal separator, if a separator is defined.
   *
   * @param path the path to replace separators
   * @return a path with the separator replaced (if a separator was found)
   */
  String replaceSeparator(String path);

  /**
   * @return <code>true</code> if the topic paths are preserved
   */
  boolean preservesTopics();

  /**
   * @return the mapped specification
   */
  InternalTopicSpecification<?> getMappedSpecification();

  /**
   * Applies patch operations to a JSON value.
   *
   * @param value the value to patch
   * @param patchOperations the patch operations to apply
   *
   * @return the patched JSON value
   * @throws JSONPatchException if the patch operations failed for any reason
   */
  IBytes patchJSONValue(
          IBytes value,
          PatchOperation[] patchOperations) throws JSONPatchException;

  /**
   * Obtain a scalar value from a foreign reference topic. If the JSON pointer
   * for the pseudo-filter does not point to a scalar, the read will fail.
   * 
   * @param fqTopicName the fully qualified topic name for the foreign reference
   *          topic
   * @param jsonPointer the JSON pointer in the foreign reference topic
   * @param source the source topic
   * @return a scalar read from the foreign reference topic
   */
  CborScalar readForeignScalar(
      String fqTopicName,
      JSONPointer jsonPointer,
      ReferenceSource source);

  /**
   * Obtain a scalar value from a foreign reference topic. If the JSON pointer
   * for the pseudo-filter does not point to a scalar, the read will fail.
   * 
   * @param fqTopicName the fully qualified topic name for the foreign reference
   *          topic
   * @param jsonPointer the JSON pointer in the foreign reference topic
   * @return a scalar read from the foreign reference topic
   */
  CborScalar readForeignScalar(
      String fqTopicName,
      JSONPointer jsonPointer);

  /**
   * Read a pseudo-filtered value for the provided JSON pointer.
   * <p>
   * If the pseudo-filter does not exist for the pointer,
   * <code>null</code> will be returned.
   * 
   * @param source the reference topic source
   * @param jsonPointer the JSON pointer for this pseudo-filter
   * @return the scalar for the pseudo-filter
   */
  CborScalar readForeignScalar(
      ReferenceSource source,
      JSONPointer jsonPointer);

  /**
   * Stores scalars from foreign topics for a source.
   * 
   * @param source The source value reference topic.
   * @param foreignScalars an array of foreign topic scalars (may be null).
   */
  void storeForeignScalars(
      ReferenceSource source,
      CborScalar[] foreignScalars);

  /**
   * Gets scalars from foreign topics for a source.
   * 
   * @param source The source value reference topic.
   * @return an array of foreign topic scalars.
   */
  CborScalar[] getForeignScalars(ReferenceSource source);

  /**
   * @param value source topic value
   * @param jsonPointer the JSON pointer
   * @return The scalar from the JSON value at the referenced JSON pointer. If
   *         the value/pointer is not scalar, or if the value is a null JSON
   *         value, this method returns null.
   */
  CborScalar readJSONScalar(IBytes value, JSONPointer jsonPointer);

  /**
   * @param cursor source topic cursor
   * @param jsonPointer the JSON pointer
   * @return The scalar from the JSON value at the referenced JSON pointer. If
   *         the value/pointer is not scalar, or if the value is a null JSON
   *         value, this method returns null.
   */
  CborScalar readJSONScalar(CborIndex.Cursor cursor, JSONPointer jsonPointer);

  /**
   * Read a scalar from a time series event value.
   * 
   * @param event the time series event value
   * @param jsonPointer the JSON pointer for referencing elements of the
   *          time series value
   * @return the mapped value at the requested location, or null if no value
   *         exists
   */
  CborScalar readTimeSeriesScalar(IBytes event, JSONPointer jsonPointer);

  /**
   * Adds topic removals for all foreign scalars referenced by a topic
   * 
   * @param source the source value reference topic
   * @param topicRemover the topic remover to add to
   */
  void removalsForForeignScalars(ReferenceSource source, ReferenceTopicRemover topicRemover);

  /**
   * @return the server name of this view
   */
  public String getServerName();

  /**
   * Logs a time series mapping warning message for the view
   */
  public void logSingleValueToTimeSeriesMappingMessage();

}
