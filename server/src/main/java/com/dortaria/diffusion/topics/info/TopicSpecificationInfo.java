package com.dortaria.diffusion.topics.info;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import net.jcip.annotations.Immutable;

/**
 * The id, path and specification of a topic.
 */
@Immutable
public final class TopicSpecificationInfo {

    private final int theTopicId;
    private final String thePath;
    private final TopicSpecification theSpecification;

    /**
     * Constructor.
     *
     * @param topicId the topic id
     * @param path the topic path
     * @param specification the topic specification
     */
    public TopicSpecificationInfo(int topicId, String path, TopicSpecification specification) {
        theTopicId = topicId;
        thePath = path;
        theSpecification = specification;
    }

    /**
     * @return the topic id
     */
    public int getTopicId() {
        return theTopicId;
    }

    /**
     * @return the topic path
     */
    public String getPath() {
        return thePath;
    }

    /**
     * @return the topic specification
     */
    public TopicSpecification getSpecification() {
        return theSpecification;
    }

    @Override
    public String toString() {
        return "TopicSpecificationInfo[" + theTopicId + ", " + thePath + ", " + theSpecification + "]";
    }
}
