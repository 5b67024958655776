package com.dortaria.diffusion.rest.gateway;

/** Skeleton. */
public interface SubConfiguration {
}
