package com.dortaria.diffusion.client.topics;

/** Skeleton. */
public interface TopicSelectors {
}
