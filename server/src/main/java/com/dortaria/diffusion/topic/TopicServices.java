package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.RemoteTopicOrigin;
import com.dortaria.diffusion.api.internal.topic.TopicAddException;
import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.servers.RemoteTopicServices;
import com.dortaria.diffusion.sessiontrees.SessionPathServices;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.views.TopicViewTopicServices;
import com.dortaria.diffusion.topics.views.management.TopicViewsListener;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * The interface to the topic tree, used by various components to update and manage state.
 */
public interface TopicServices extends
    TopicViewTopicServices, TopicViewsListener, RemoteTopicServices, SessionPathServices {

    /**
     * Adds a topic as a fan out copy.
     *
     * @param topicPath topic path
     * @param topicSpecification topic spec
     * @param remoteOrigin origin of the topic
     *
     * @return created topic and result
     *
     * @exception AccessDeniedException if access denied
     * @exception TopicAddException if topic add failed
     */
    Pair<UniversalTopic, TopicControl.AddTopicResult> addFanOutTopic(
            String topicPath,
            TopicSpecification topicSpecification,
            RemoteTopicOrigin remoteOrigin) throws TopicAddException, AccessDeniedException;

    /**
     * Adds a topic asynchronously.
     *
     * @param topicPath topic path
     * @param operationType type of operation performed on topic
     * @param topicSpecification topic spec
     * @param constraint initial value constraint
     * @param initialValue initial topic value
     *
     * @return completed future
     * @exception AccessDeniedException if access denied
     */
    CompletionStage<Pair<UniversalTopic, TopicControl.AddTopicResult>> addTopicAsync(
        String topicPath,
        OperationType operationType,
        TopicSpecification topicSpecification,
        UpdateConstraint constraint,
        IBytes initialValue) throws AccessDeniedException;

    /**
     * Adds a topic asynchronously, unconstrained and without an initial value.
     *
     * @param topicPath topic path
     * @param operationType type of operation performed on topic
     * @param topicSpecification topic spec
     *
     * @return completed future
     * @exception AccessDeniedException if access denied
     */
    default CompletionStage<Pair<UniversalTopic, TopicControl.AddTopicResult>> addTopicAsync(
        String topicPath,
        OperationType operationType,
        TopicSpecification topicSpecification) throws AccessDeniedException {

        // The topic is added with no update constraint and no initial value, passed as null.
        return addTopicAsync(topicPath, operationType, topicSpecification, Unconstrained.get(), null);
    }

    /**
     * Add a topic and create an update stream for it.
     *
     * @param topicPath path
     * @param specification spec
     * @param constraint constraint
     * @param valueOrNull null or value
     *
     * @return update stream
     * @exception AccessDeniedException if access denied
     */
    CompletionStage<UpdateStreamAddTopicResponse> addTopicAndCreateUpdateStream(
            String topicPath,
            TopicSpecification specification,
            UpdateConstraint constraint,
            IBytes valueOrNull) throws AccessDeniedException;

    /**
     * Checks whether an update stream is valid.
     */
    CompletionStage<Void> isUpdateStreamValid(final UpdateStreamId id);

    /**
     * Sets a value through an update stream.
     */
    CompletionStage<?> streamSetValue(final UpdateStreamId updateStreamId, final IBytes content);

    /**
     * Applies a delta through an update stream.
     */
    CompletionStage<?> streamApplyDelta(final UpdateStreamId updateStreamId, final IBytes content);

    /**
     * Appends a value to a time series topic.
     */
    CompletionStage<TimeSeries.EventMetadata> append(
        TimeSeriesTopic topic,
        String valueStream,
        DataType<?> dataType,
        final IBytes value);


    /**
     * Appends a value to a time series topic with the given timestamp.
     */
    CompletionStage<TimeSeries.EventMetadata> append(
        TimeSeriesTopic topic,
        String valueStream,
        DataType<?> dataType,
        final IBytes value,
        long sequenceAsTimestamp);

    /**
     * Edits an event of a time series topic.
     */
    CompletionStage<TimeSeries.EventMetadata> edit(
        TimeSeriesTopic topic,
        String withEventName,
        DataType<?> dataType,
        final IBytes editedValue,
        long withSequence,
        Consumer<TimeSeries.EventMetadata> editMetadataConsumer);

    /**
     * Remove a topic from topic tree and stores.
     *
     * @param topic topic to remove. Must be a value topic.
     * @param operationType type of operation performed on topic
     */
    void removeTopic(final Topic topic, OperationType operationType);

    /**
     * Remove a topic from topic tree and stores asynchronously.
     *
     * @param topic topic to remove. Must be a value topic.
     * @param operationType type of operation performed on topic
     */
    CompletionStage<Boolean> removeTopicAsync(Topic topic, OperationType operationType);

    /**
     * Removes a collection of topics.
     * @param topics topics
     * @param operationType type of operation performed on topics
     * @see #removeTopic(Topic, OperationType)
     */
    default void removeTopics(final Collection<? extends Topic> topics, OperationType operationType) {
        // The filter accepts every topic. The count returned by the three-argument form is
        // discarded.
        removeTopics(topics, t -> true, operationType);
    }

    /**
     * Removes a collection of topics.
     *
     * @param topics     topics
     * @param operationType type of operation performed on topics
     * @param filter     filter
     * @return the number of topics removed.
     * @see #removeTopic(Topic, OperationType)
     */
    int removeTopics(
            final Collection<? extends Topic> topics,
            final Predicate<? super Topic> filter,
            OperationType operationType);

    /**
     * Removes topics as one batch, logged together before the multiplexers are told.
     *
     * @param topics the topics to remove
     * @param operationType the operation type of the removal
     * @return the number of the given topics removed
     */
    CompletionStage<Integer> removeTopicsAsync(
            Collection<? extends Topic> topics,
            OperationType operationType);

    /**
     * @return true if the principal owns the topic at the path, or has all the permissions for it
     */
    boolean isOwnerOrHasPermissions(
            AuthenticatedPrincipal principal,
            String path,
            ImmutableEnumSet<PathPermission> requiredPermissions);

    /**
     * Called when recovery of files is complete.
     */
    void onFileRecoveryComplete();

    /**
     * Validate topic properties.
     *
     * @param properties the topic properties
     * @throws com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException on invalid topic properties
     */
    static void validateTopicPropertiesForAdd(Map<String, String> properties) throws TopicAddSpecificationException {
        // Only keys are checked and values are never examined. An empty map passes. For example,
        // "_x" is rejected while "x_" is accepted.
        for (String propertyKey : properties.keySet()) {
            if (propertyKey.startsWith("_")) {
                // The first offending key found in the map's iteration order is named, and the
                // remaining keys are not checked.
                throw new TopicAddSpecificationException("Illegal property " + propertyKey);
            }
        }
    }

    /**
     * Range query the topic.
     *
     * @param topic the topic
     * @param parameters the range query parameters
     * @return the range query result
     */
    CompletionStage<RangeQueryResult> rangeQuery(Topic topic, RangeQueryParameters parameters);
}
