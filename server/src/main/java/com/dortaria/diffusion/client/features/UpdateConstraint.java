package com.dortaria.diffusion.client.features;

/** Skeleton. */
public interface UpdateConstraint {
}
