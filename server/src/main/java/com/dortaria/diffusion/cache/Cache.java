package com.dortaria.diffusion.cache;

import java.util.function.Function;

/**
 * A cache of computed values.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public interface Cache<K, V> {

    /**
     * Returns the cached value for a key, computing and caching it if there is none.
     *
     * @param key the key
     * @param function computes the value from the key; exceptions it throws pass to the caller
     *        and nothing is cached
     * @return the value
     */
    V computeIfAbsent(K key, Function<? super K, ? extends V> function);
}
