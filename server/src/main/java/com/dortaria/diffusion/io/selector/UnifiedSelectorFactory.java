package com.dortaria.diffusion.io.selector;

/** Skeleton. */
public interface UnifiedSelectorFactory {
}
