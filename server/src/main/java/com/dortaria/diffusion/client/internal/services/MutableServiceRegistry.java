package com.dortaria.diffusion.client.internal.services;

/** Skeleton. */
public interface MutableServiceRegistry {
}
