package com.dortaria.diffusion.client.features;

/** Skeleton. */
public class TopicUpdate extends Exception {
}
