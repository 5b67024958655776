package com.dortaria.diffusion.client.features.control.topics.views;

/** Skeleton. */
public interface TopicView {
}
