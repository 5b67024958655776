package com.dortaria.diffusion.client.topics.details;

/** Skeleton. */
public interface TopicSpecification {
}
