/*
 * Static factories that create HPPC hash collections and return them as their interface types, so
 * callers hold IntSet, ObjectSet or a map interface rather than a concrete class. The sized
 * variants pass a capacity hint on to the HPPC constructor. cloneMap is the one method that
 * depends on the concrete type behind the interface.
 */
package com.dortaria.diffusion.collections;

import com.carrotsearch.hppc.IntHashSet;
import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntSet;
import com.carrotsearch.hppc.ObjectByteHashMap;
import com.carrotsearch.hppc.ObjectByteMap;
import com.carrotsearch.hppc.ObjectHashSet;
import com.carrotsearch.hppc.ObjectIntHashMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.ObjectObjectHashMap;
import com.carrotsearch.hppc.ObjectObjectMap;
import com.carrotsearch.hppc.ObjectSet;

public final class HPPCFactory {
    private HPPCFactory() {
        // do not instantiate
    }

    public static IntSet createIntSet() {
        return new IntHashSet();
    }

    /**
     * expectedSize lets the set be allocated large enough for that many elements up front,
     * avoiding rehashing while it fills.
     */
    public static IntSet createIntSet(final int expectedSize) {
        return new IntHashSet(expectedSize);
    }

    public static <T> ObjectSet<T> createObjectSet() {
        return new ObjectHashSet<>();
    }

    public static <T> ObjectSet<T> createObjectSet(final int expectedElements) {
        return new ObjectHashSet<>(expectedElements);
    }

    public static <T> IntObjectMap<T> createIntObjectMap() {
        return new IntObjectHashMap<>();
    }

    public static <T> ObjectIntMap<T> createObjectIntMap() {
        return new ObjectIntHashMap<>();
    }

    /**
     * Both arguments go straight to ObjectByteHashMap, which sizes its table from expectedElements
     * at the given loadFactor.
     */
    public static <T> ObjectByteMap<T> createObjectByteMap(final int expectedElements, final double loadFactor) {
        return new ObjectByteHashMap<>(expectedElements, loadFactor);
    }

    public static <K, V> ObjectObjectMap<K, V> createObjectObjectMap() {
        return new ObjectObjectHashMap<>();
    }

    @SuppressWarnings("unchecked")
    public static <T> IntObjectMap<T> cloneMap(final IntObjectMap<T> map) {
        // The map must be an IntObjectHashMap, as createIntObjectMap returns; any other
        // IntObjectMap implementation fails here with a ClassCastException.
        return ((IntObjectHashMap<T>) map).clone();
    }
}
