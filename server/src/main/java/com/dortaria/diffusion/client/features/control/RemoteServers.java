package com.dortaria.diffusion.client.features.control;

/** Skeleton. */
public class RemoteServers extends Exception {
}
