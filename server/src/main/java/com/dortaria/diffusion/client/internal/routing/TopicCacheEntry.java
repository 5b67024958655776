package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import net.jcip.annotations.Immutable;

/**
 * What a session knows of a topic it is subscribed to: its path and specification.
 */
@Immutable
public final class TopicCacheEntry {

    private final String theTopicPath;
    private final TopicSpecification theSpecification;

    /**
     * Constructor.
     *
     * @param topicPath the path
     * @param specification the specification
     */
    public TopicCacheEntry(String topicPath, TopicSpecification specification) {
        theTopicPath = topicPath;
        theSpecification = specification;
    }

    /**
     * @return the path
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * @return the specification
     */
    public TopicSpecification getSpecification() {
        return theSpecification;
    }

    @Override
    public String toString() {
        return theTopicPath + " " + theSpecification;
    }
}
