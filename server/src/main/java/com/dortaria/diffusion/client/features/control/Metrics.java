package com.dortaria.diffusion.client.features.control;

/** Skeleton. */
public interface Metrics {
}
