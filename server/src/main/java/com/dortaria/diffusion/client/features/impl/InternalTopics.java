package com.dortaria.diffusion.client.features.impl;

/** Skeleton. */
public interface InternalTopics {
}
