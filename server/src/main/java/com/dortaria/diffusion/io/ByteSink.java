package com.dortaria.diffusion.io;

/** Skeleton. */
public interface ByteSink {
}
