package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Shares one instance of each distinct topic specification among the sessions of the server.
 */
@ThreadSafe
public final class InternedTopicSpecifications {

    private final ConcurrentMap<TopicSpecification, TopicSpecification> theSpecifications =
        new ConcurrentHashMap<>();

    /**
     * @param specification a specification
     * @return the shared instance equal to it
     */
    public TopicSpecification intern(TopicSpecification specification) {
        final TopicSpecification existing = theSpecifications.putIfAbsent(specification, specification);
        return existing != null ? existing : specification;
    }
}
