package com.dortaria.diffusion.io.selector.lockfree;

/** Skeleton. */
public interface LockFreeSelectorFactory {
}
