package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.util.Map;

/**
 * A service providing topic services to {@link TopicViewModel}s.
 */
public interface TopicViewTopicServices {

    /**
     * Reference topic creation method.
     *
     * @param topicName topic name to be added.
     * @param source The topic source for the add.
     * @param specification Specification of the topic to create.
     * @param topicViewModel The topic view model the topic belongs to.
     * @param bytes Value to assign to the new topic.
     */
    void addReferenceTopic(
            String topicName,
            ReferenceSource source,
            TopicSpecification specification,
            TopicViewModel topicViewModel,
            IBytes bytes);

    /**
     * Reference topic update method.
     *
     * @param topicName The topic name by which the topic has been previously
     *        added.
     * @param source The topic source for the update.
     * @param topicViewModel The topic view model the topic belongs to.
     * @param contextUpdate The update context to make available to the topic
     *        view for calculating the denoted topic.
     * @param bytes Value to assign to the topic.
     * @param previousBytes the previous value of {@code bytes}.
     * @param updatedBytes the value against which to diff this topic update.
     */
    void updateReferenceTopic(
            String topicName,
            ReferenceSource source,
            TopicViewModel topicViewModel,
            TopicViewEvaluationContextUpdate contextUpdate,
            IBytes bytes,
            IBytes previousBytes,
            IBytes updatedBytes);

    /**
     * Reference topic re-evaluation method.
     *
     * @param source Topic view source
     * @param name Topic name to re-evaluate.
     * @param updatedBytes bytes to apply diff against
     */
    void requestReevaluationOfTopicAgainstTopicView(
            ReferenceSource source,
            String name,
            IBytes updatedBytes);

    /**
     * Read check principal for topic.
     *
     * @param name Topic name to check.
     * @param principal Principal to check for read.
     * @return {@code true} if {@code principal} can read from topic at
     *         {@code name}.
     */
    boolean principalCanRead(
            String name,
            AuthenticatedPrincipal principal);

    /**
     * Obtain details of an existing topic.
     *
     * @param source Topic view source
     * @param name Topic name to look up.
     * @return the topic
     */
    ReferenceSource getTopic(
            String source,
            String name);

    /**
     * Obtain details of an existing topic.
     *
     * @param source Topic view source
     * @param topicId id to look up
     * @return the topic
     */
    ReferenceSource getTopic(
            String source,
            int topicId);

    /**
     * Update (or add) a preserved reference topic.
     *
     * @param name Topic name to add or update.
     * @param source Topic view source
     * @param topicViewModel View in which to look up the topic.
     * @param specification Specification of the topic.
     * @param contextUpdate The update context to make available to the topic
     *        view for calculating the denoted topic.
     * @param bytes Value of the topic.
     */
    void updateOrAddPreservedReferenceTopic(
            String name,
            ReferenceSource source,
            TopicViewModel topicViewModel,
            TopicSpecification specification,
            TopicViewEvaluationContextUpdate contextUpdate,
            IBytes bytes);

    /**
     * Try and add or update a preserved reference topic.
     *
     * @param name Topic name to add or update.
     * @param source Topic view source
     * @param topicViewModel View in which to look up the topic.
     * @param specification Specification of the topic.
     * @param contextUpdate The update context to make available to the topic
     *        view for calculating the denoted topic.
     * @param bytes Value of the topic.
     * @return the result of the attempt
     */
    boolean tryAddOrUpdatePreservedReferenceTopic(
            String name,
            ReferenceSource source,
            TopicViewModel topicViewModel,
            TopicSpecification specification,
            TopicViewEvaluationContextUpdate contextUpdate,
            IBytes bytes);

    /**
     * Helper method to create an internal topic specification.
     *
     * @param typeString The topic type of the specification.
     * @param properties The properties of the specification.
     * @return a topic specification for the specified details.
     */
    InternalTopicSpecification<?> newInternalTopicSpecification(
            TopicType typeString,
            Map<String, String> properties) throws IllegalArgumentException;

    /**
     * Logs a message about mapping a single value to a time series.
     *
     * @param message A human readable description of where the mapping
     *        originates.
     */
    void logSingleValueToTimeSeriesMappingMessage(String message);
}
