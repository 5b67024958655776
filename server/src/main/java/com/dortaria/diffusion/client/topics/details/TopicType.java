package com.dortaria.diffusion.client.topics.details;

/** Skeleton. */
public class TopicType {
}
