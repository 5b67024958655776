package com.dortaria.diffusion.client.topics.details;

import java.util.Map;

/**
 * The type of a topic and its properties.
 */
public interface TopicSpecification {

    /**
     * @return the topic type
     */
    TopicType getType();

    /**
     * @return the properties, which cannot be changed
     */
    Map<String, String> getProperties();

    /**
     * @param key a property key
     * @param value its value
     * @return a specification like this one with the property set
     */
    TopicSpecification withProperty(String key, String value);

    /**
     * @param properties the properties
     * @return a specification of the same type with these properties
     */
    TopicSpecification withProperties(Map<String, String> properties);

}
