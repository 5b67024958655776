package com.dortaria.diffusion.client.features.control.topics;

/** Skeleton. */
public class SessionTrees extends Exception {
}
