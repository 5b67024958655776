package com.dortaria.diffusion.client;

/** Skeleton. */
public interface Diffusion {
}
