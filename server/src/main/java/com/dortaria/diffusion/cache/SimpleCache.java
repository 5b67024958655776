package com.dortaria.diffusion.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

/**
 * A cache that keeps every value it computes.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
@ThreadSafe
public final class SimpleCache<K, V> implements Cache<K, V> {

    private final Map<K, V> theValues = new ConcurrentHashMap<>();

    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> function) {
        return theValues.computeIfAbsent(key, function);
    }
}
