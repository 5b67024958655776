package com.dortaria.diffusion.client.session.impl;

/** Skeleton. */
public interface SessionLockRequestCancellation {
}
