package com.dortaria.diffusion.client;

/** Skeleton. */
public class FixedReconnectionStrategy {
}
