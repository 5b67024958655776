package com.dortaria.diffusion.client.session;

/** Skeleton. */
public interface SessionAttributes {
}
