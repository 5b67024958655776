package com.dortaria.diffusion.topics.collections;

import java.util.function.Predicate;

/**
 * Selects a set of topic paths.
 */
@FunctionalInterface
public interface PathFilter extends Predicate<String> {

    /**
     * @param path the topic path
     * @return whether the filter selects the path
     */
    @Override
    boolean test(String path);
}
