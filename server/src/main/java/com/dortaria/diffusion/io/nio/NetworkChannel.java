package com.dortaria.diffusion.io.nio;

/** Skeleton. */
public class NetworkChannel {
}
