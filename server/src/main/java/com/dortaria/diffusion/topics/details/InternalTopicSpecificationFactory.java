package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.Map;

/**
 * Creates {@link InternalTopicSpecification}s, sharing one instance among equal specifications.
 */
public interface InternalTopicSpecificationFactory {

    /**
     * Create or find the internal specification for a topic type and properties.
     *
     * @param topicType the topic type
     * @param properties the topic properties
     * @return the specification
     * @throws IllegalArgumentException if the properties are not valid for the type
     */
    InternalTopicSpecification<?> newInternalTopicSpecification(TopicType topicType, Map<String, String> properties)
        throws IllegalArgumentException;

    /**
     * Find the shared internal specification equal to a specification.
     *
     * @param specification the specification
     * @return the shared specification
     * @throws IllegalArgumentException if the properties are not valid for the type
     */
    InternalTopicSpecification<?> intern(TopicSpecification specification) throws IllegalArgumentException;
}
