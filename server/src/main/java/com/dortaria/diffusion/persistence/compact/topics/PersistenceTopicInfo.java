/*
 * An immutable value pairing a topic path with its topic type. Both fields are used for equality,
 * hashing and the string form.
 */
package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.api.internal.topic.TopicInfo;
import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * An immutable representation of the basic information
 * from an add topic record.
 */
@Immutable
final class PersistenceTopicInfo implements TopicInfo {

    private final String path;
    private final TopicType topicType;

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public TopicType getTopicType() {
        return topicType;
    }

    /**
     * Create a persistence topic info.
     *
     * @param path      the topic path
     * @param topicType the topic type
     */
    PersistenceTopicInfo(String path, TopicType topicType) {
        this.path = path;
        this.topicType = topicType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class, so an instance of any other TopicInfo implementation is
        // never equal, even with the same path and type.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PersistenceTopicInfo that = (PersistenceTopicInfo) o;
        return path.equals(that.path) &&
            topicType == that.topicType;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances always share a hash
        // code.
        return Objects.hash(path, topicType);
    }

    @Override
    public String toString() {
        return "PersistenceTopicInfo{" +
            "path='" + path + '\'' +
            ", topicType=" + topicType +
            '}';
    }
}
