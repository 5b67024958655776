package com.dortaria.diffusion.client.features;

/** Skeleton. */
public enum TopicCreationResult {
    ;
}
