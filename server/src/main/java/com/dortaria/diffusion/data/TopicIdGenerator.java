package com.dortaria.diffusion.data;

/**
 * Allocates topic identifiers.
 */
public interface TopicIdGenerator {

    /**
     * @return a topic identifier not allocated before
     */
    int nextTopicId();
}
