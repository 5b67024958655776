package com.dortaria.diffusion.client.features.control.topics;

/** Skeleton. */
public class TopicControl {
}
