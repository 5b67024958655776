package com.dortaria.diffusion.client.info;

/** Skeleton. */
public interface ClientInfoSource {
}
