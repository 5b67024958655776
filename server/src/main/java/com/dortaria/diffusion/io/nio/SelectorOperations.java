package com.dortaria.diffusion.io.nio;

/** Skeleton. */
public interface SelectorOperations {
}
