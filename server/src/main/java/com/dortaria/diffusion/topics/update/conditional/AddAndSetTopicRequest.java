package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * A request to add a topic if necessary and set its value if a constraint is satisfied.
 */
@Immutable
public final class AddAndSetTopicRequest {

    private final String path;
    private final TopicSpecification topicSpecification;
    private final IBytes value;
    private final UpdateConstraint constraint;

    /**
     * Constructor.
     *
     * @param path the topic path
     * @param topicSpecification the topic specification
     * @param value the value
     * @param constraint the update constraint
     */
    public AddAndSetTopicRequest(String path, TopicSpecification topicSpecification, IBytes value, UpdateConstraint constraint) {
        this.path = path;
        this.topicSpecification = topicSpecification;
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
     * @return the topic specification
     */
    public TopicSpecification getTopicSpecification() {
        return topicSpecification;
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
        return "AddAndSetTopicRequest[" + path + ", " + topicSpecification + ", " + value + ", " + constraint + "]";
    }
}
