package com.dortaria.diffusion.client.internal.session;

/** Skeleton. */
public interface InternalSession {
}
