package com.dortaria.diffusion.client.features.control.clients;

/** Skeleton. */
public interface MessageQueuePolicy {
}
