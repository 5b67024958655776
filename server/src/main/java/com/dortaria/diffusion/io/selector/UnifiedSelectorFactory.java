package com.dortaria.diffusion.io.selector;

import com.dortaria.diffusion.io.nio.UnifiedSelector;

/**
 * Makes selectors.
 */
public interface UnifiedSelectorFactory {

    /**
     * @param name the name of the selector's thread
     * @return a selector, not started
     * @throws java.io.UncheckedIOException if the selector cannot be opened
     */
    UnifiedSelector createUnifiedSelector(String name);
}
