package com.dortaria.diffusion.client.internal.routing;

/** Skeleton. */
public interface RemoteServerTopicRouting {
}
