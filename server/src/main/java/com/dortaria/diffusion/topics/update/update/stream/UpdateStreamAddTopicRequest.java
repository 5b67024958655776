package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import net.jcip.annotations.Immutable;

/**
 * A request to add a topic if necessary and create an update stream to it if a constraint is satisfied.
 */
@Immutable
public final class UpdateStreamAddTopicRequest {

    private final String path;
    private final TopicSpecification topicSpecification;
    private final UpdateConstraint constraint;

    /**
     * Constructor.
     *
     * @param path the topic path
     * @param topicSpecification the topic specification
     * @param constraint the update constraint
     */
    public UpdateStreamAddTopicRequest(String path, TopicSpecification topicSpecification, UpdateConstraint constraint) {
        this.path = path;
        this.topicSpecification = topicSpecification;
        this.constraint = constraint;
    }

    /**
     * @return the topic path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the topic specification
     */
    public TopicSpecification getTopicSpecification() {
        return topicSpecification;
    }

    /**
     * @return the update constraint
     */
    public UpdateConstraint getConstraint() {
        return constraint;
    }

    @Override
    public String toString() {
        return "UpdateStreamAddTopicRequest[" + path + ", " + topicSpecification + ", " + constraint + "]";
    }
}
