package com.dortaria.diffusion.client.features.control.topics;

/** Skeleton. */
public interface TopicNotifications {
}
