package com.dortaria.diffusion.client.topics.details.impl;

/** Skeleton. */
public enum TopicTypeCodes {
    ;
}
