package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * A request to create an update stream to a topic if a constraint is satisfied.
 */
@Immutable
public final class CreateUpdateStreamRequest {

    private final String path;
    private final TopicType topicType;
    private final UpdateConstraint constraint;

    /**
     * Constructor.
     *
     * @param path the topic path
     * @param topicType the required topic type
     * @param constraint the update constraint
     */
    public CreateUpdateStreamRequest(String path, TopicType topicType, UpdateConstraint constraint) {
        this.path = path;
        this.topicType = topicType;
        this.constraint = constraint;
    }

    /**
     * @return the topic path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the required topic type
     */
    public TopicType getTopicType() {
        return topicType;
    }

    /**
     * @return the update constraint
     */
    public UpdateConstraint getConstraint() {
        return constraint;
    }

    @Override
    public String toString() {
        return "CreateUpdateStreamRequest[" + path + ", " + topicType + ", " + constraint + "]";
    }
}
