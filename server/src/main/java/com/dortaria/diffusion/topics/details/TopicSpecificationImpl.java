package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A topic specification: a topic type and a map of topic properties. Instances are immutable; the {@code with}
 * methods return new specifications.
 */
@Immutable
public class TopicSpecificationImpl implements TopicSpecification {

    private final TopicType theType;
    private final Map<String, String> theProperties;

    /**
     * Constructor for a specification without properties.
     *
     * @param type the topic type
     */
    public TopicSpecificationImpl(TopicType type) {
        this(Collections.emptyMap(), type);
    }

    /**
     * Constructor.
     *
     * @param properties the topic properties
     * @param type the topic type
     */
    public TopicSpecificationImpl(Map<String, String> properties, TopicType type) {
        theType = Objects.requireNonNull(type, "type");
        theProperties = Collections.unmodifiableMap(new HashMap<>(properties));
    }

    /**
     * @return the topic type
     */
    @Override
    public final TopicType getType() {
        return theType;
    }

    /**
     * @return the topic properties, which cannot be modified
     */
    @Override
    public final Map<String, String> getProperties() {
        return theProperties;
    }

    /**
     * @param key the property key
     * @param value the property value
     * @return a specification with the same type and properties but the property set to the value
     */
    @Override
    public final TopicSpecification withProperty(String key, String value) {
        final Map<String, String> properties = new HashMap<>(theProperties);
        properties.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(value, "value"));
        return new TopicSpecificationImpl(properties, theType);
    }

    /**
     * @param properties the properties
     * @return a specification with the same type and the given properties
     */
    @Override
    public final TopicSpecification withProperties(Map<String, String> properties) {
        return new TopicSpecificationImpl(properties, theType);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TopicSpecificationImpl)) {
            return false;
        }
        final TopicSpecificationImpl other = (TopicSpecificationImpl) obj;
        return theType.equals(other.theType) && theProperties.equals(other.theProperties);
    }

    @Override
    public final int hashCode() {
        return theType.hashCode() * 31 + theProperties.hashCode();
    }

    @Override
    public String toString() {
        return theType + theProperties.toString();
    }
}
