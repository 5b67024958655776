package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * A request to create an update stream to a topic and set its value if a constraint is satisfied.
 */
@Immutable
public final class CreateUpdateStreamAndSetRequest {

    private final String path;
    private final TopicType topicType;
    private final IBytes value;
    private final UpdateConstraint constraint;

    /**
     * Constructor.
     *
     * @param path the topic path
     * @param topicType the required topic type
     * @param value the value
     * @param constraint the update constraint
     */
    public CreateUpdateStreamAndSetRequest(String path, TopicType topicType, IBytes value, UpdateConstraint constraint) {
        this.path = path;
        this.topicType = topicType;
        this.value = value;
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
     * @return the value
     */
    public IBytes getValue() {
        return value;
    }

    /**
     * @return the update constraint
     */
    public UpdateConstraint getConstraint() {
        return constraint;
    }

    @Override
    public String toString() {
        return "CreateUpdateStreamAndSetRequest[" + path + ", " + topicType + ", " + value + ", " + constraint + "]";
    }
}
