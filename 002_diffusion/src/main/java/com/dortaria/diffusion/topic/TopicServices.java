package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.RemoteTopicOrigin;
import com.dortaria.diffusion.api.internal.topic.TopicAddException;
import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.servers.RemoteTopicServices;
import com.dortaria.diffusion.sessiontrees.SessionPathServices;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topic.mqtt.TopicAuthorizationServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.views.TopicViewTopicServices;
import com.dortaria.diffusion.topics.views.management.TopicViewsListener;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/**
 * Topic services.
 *
 * <p>Provide access to topics and operations.
 */
public interface TopicServices
    extends TopicViewTopicServices, TopicViewsListener, RemoteTopicServices, SessionPathServices,
    TopicAuthorizationServices {

  /**
   * Add a new topic definition.
   *
   * @param path           the topic path
   * @param spec           the topic's specification
   * @param topicOrigin    the topic origin
   *
   * @return the added topic and result
   * @throws TopicAddException on failure to add the topic
   * @throws AccessDeniedException if the principal is not authorised to add these topics
   */
  Pair<UniversalTopic, TopicControl.AddTopicResult> addFanOutTopic(final String path,
                                                                   final TopicSpecification spec,
                                                                   final RemoteTopicOrigin topicOrigin)
      throws TopicAddException, AccessDeniedException;

  /**
   * Add a new topic definition.
   *
   * @param path           the topic path
   * @param operationType  the operation type
   * @param specification  the topic's specification
   * @param unit           the update constraint
   * @param content        the initial content for the topic
   *
   * @return a completion stage that completes with the added topic and result
   * On failure, completes exceptionally with one of:-
   * <ul>
   * <li>{@link TopicAddSpecificationException} - if topic could not be added due to a problem with the specification</li>
   * <li>{@link TopicAddException} - if the topic could not be added</li>
   * </ul>
   *
   * @throws AccessDeniedException if the principal is not authorised to add these topics
   */
  CompletionStage<Pair<UniversalTopic, TopicControl.AddTopicResult>> addTopicAsync(
      String path,
      OperationType operationType,
      TopicSpecification specification,
      UpdateConstraint unit,
      IBytes content)
      throws AccessDeniedException;

  /**
   * Convenience overload for an add with no update constraint and no initial content.
   */
  default CompletionStage<Pair<UniversalTopic, TopicControl.AddTopicResult>> addTopicAsync(
    String path,
    OperationType operationType,
    TopicSpecification specification)
    throws AccessDeniedException {
    // Unconstrained makes the add unconditional, and the null content is passed through for the
    // implementation to handle.
    return addTopicAsync(path, operationType, specification, Unconstrained.get(), null);
  }

  /**
   * Adds a topic, creates an update stream and returns both to the client.
   *
   * @param path          Path of the topic.
   * @param specification The TopicSpecification.
   * @param constraint    Update constraint (paired with the content)
   * @param content       Initial content to apply to the new topic
   * @return the stream for further updates
   * @throws AccessDeniedException if the user is not authorised to add the topic or stream
   */
  CompletionStage<UpdateStreamAddTopicResponse> addTopicAndCreateUpdateStream(
      String path,
      TopicSpecification specification,
      UpdateConstraint constraint,
      IBytes content)
      throws AccessDeniedException;

  /**
   * Check whether a stream is still valid for use.
   * <p>
   * This will return an exceptionally completed stage if the stream is not valid
   * or any other errors occur.
   *
   * @param streamId Stream ID to check
   */
  CompletionStage<Void> isUpdateStreamValid(UpdateStreamId streamId);

  /**
   * Set the value of a topic via an update stream.
   *
   * @param streamId The update stream id.
   * @param content  New topic content.
   */
  CompletionStage<Void> streamSetValue(UpdateStreamId streamId, IBytes content);

  /**
   * Apply a delta to a topic via an update stream.
   *
   * @param streamId Id of the update stream.
   * @param delta Delta for the base value.
   */
  CompletionStage<Void> streamApplyDelta(UpdateStreamId streamId, IBytes delta);

  /**
   * Append to a time-series topic.
   * @param topic the topic.
   * @param schemaName the event schema.
   * @param dataType the data type used to encode the value.
   * @param value the value
   * @return metadata for the appended event.
   */
  CompletionStage<TimeSeries.EventMetadata> append(
      TimeSeriesTopic topic,
      String schemaName,
      DataType<?> dataType,
      IBytes value);

  /**
   * Append to a time-series topic, explicitly setting the timestamp.
   * <p>
   * Note that the timestamp for the event must be greater than or equal to the timestamp
   * of the event before it in the series.
   *
   * @param topic the topic.
   * @param schemaName the event schema.
   * @param dataType the data type used to encode the value.
   * @param value the value.
   * @param timestamp the timestamp for the appended event
   * @return metadata for the appended event.
   */
  CompletionStage<TimeSeries.EventMetadata> append(
      TimeSeriesTopic topic,
      String schemaName,
      DataType<?> dataType,
      IBytes value,
      long timestamp);

  /**
   * Editing a time-series event.
   * @param topic the topic.
   * @param schemaName the event schema.
   * @param dataType the data type used to encode the value.
   * @param value the value
   * @param sequence the sequence number of the event to edit.
   * @param callback callback to notify when complete.
   * @return metadata for the event being replaced.
   */
  CompletionStage<TimeSeries.EventMetadata> edit(
      TimeSeriesTopic topic,
      String schemaName,
      DataType<?> dataType,
      IBytes value,
      long sequence,
      Consumer<TimeSeries.EventMetadata> callback);

  /**
   * Removes the specified topic.
   *
   * @param descendant      the topic to remove
   * @param operationType   the operation type
   *
   * @return the completion stage which completes with true if the topic was removed,
   * or false if the topic could not be removed.
   */
  CompletionStage<Boolean> removeTopicAsync(
      Topic descendant,
      OperationType operationType);

  /**
   * Removes the specified topics.
   *
   * @param removedTopics the topics to remove
   * @param operationType   the operation type
   *
   * @return the completion stage which completes with the number of topics successfully removed.
   */
  CompletionStage<Integer> removeTopicsAsync(
      Collection<? extends Topic> removedTopics,
      OperationType operationType);

  /**
   * Removes the specified topics.
   *
   * @param removedTopics the topics to remove
   * @param operationType   the operation type
   *
   * @return the number of topics successfully removed.
   */
  int removeNonReplicatedNonReferenceTopics(Collection<? extends Topic> removedTopics, OperationType operationType);

  /**
   * Removes the topics that match the specified selector.
   *
   * @param topicSelector the topic selector
   * @param operationType the operation type
   *
   * @return the number of topics successfully removed.
   */
  int removeNonReplicatedNonReferenceTopics(InternalTopicSelector topicSelector, OperationType operationType);

  /**
   * Callback for file recovery completion.
   */
  void onFileRecoveryComplete();

  /**
   * Ensures the topic properties contained in the given map are valid.
   *
   * @param topicProperties the topic properties
   *
   * @throws TopicAddSpecificationException If one or more properties are invalid
   */
  static void validateTopicPropertiesForAdd(Map<String, String> topicProperties) throws TopicAddSpecificationException {
    // Reject any property key that starts with an underscore.
    for (String propertyKey : topicProperties.keySet()) {
      // Only keys are checked and values are never examined. For example "_X" is rejected but "X_"
      // is accepted. An empty map always passes. The scan stops at the first bad key, so when
      // several keys are bad, which one is reported depends on the map's iteration order.
      if (propertyKey.startsWith("_")) {
        throw new TopicAddSpecificationException("Illegal property " + propertyKey);
      }
    }
  }

  /**
   * Query a topic for events in a specified range.
   *
   * @param topic the topic to query.
   * @param parameters the range parameters.
   * @return a {@link CompletionStage} completes with the {@link RangeQueryResult} result.
   */
  CompletionStage<RangeQueryResult> rangeQuery(
      Topic topic,
      RangeQueryParameters parameters);
}
