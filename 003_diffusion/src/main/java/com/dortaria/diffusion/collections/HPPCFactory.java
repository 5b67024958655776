package com.dortaria.diffusion.collections;

import com.carrotsearch.hppc.IntHashSet;
import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntObjectWormMap;
import com.carrotsearch.hppc.IntSet;
import com.carrotsearch.hppc.IntWormSet;
import com.carrotsearch.hppc.ObjectByteHashMap;
import com.carrotsearch.hppc.ObjectByteMap;
import com.carrotsearch.hppc.ObjectByteWormMap;
import com.carrotsearch.hppc.ObjectHashSet;
import com.carrotsearch.hppc.ObjectIntHashMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.ObjectIntWormMap;
import com.carrotsearch.hppc.ObjectSet;
import com.carrotsearch.hppc.ObjectWormSet;

/**
 * Factory class to encapsulate the use of HPPC Worm hashing.
 */
public final class HPPCFactory {

    /**
     * Read once at class load. Only a property equal to "true", ignoring case, selects the worm
     * variants; absent or any other value gives the plain hash variants. Changing the property
     * later has no effect.
     */
    private static final boolean USE_WORM_HASHING = Boolean.getBoolean("diffusion.hppc.wormhashing");

    private HPPCFactory() {
        // No-Op
    }

    /**
     * Creates an unbounded {@link IntSet}.
     *
     * @return a new {@link IntSet}.
     */
    public static IntSet createIntSet() {
        return USE_WORM_HASHING ? new IntWormSet() : new IntHashSet();
    }

    /**
     * Creates a bounded {@link IntSet}.
     *
     * @param expectedSize The expected size of the collection.
     *
     * @return a new {@link IntSet}.
     */
    public static IntSet createIntSet(int expectedSize) {
        return USE_WORM_HASHING ? new IntWormSet(expectedSize) : new IntHashSet(expectedSize);
    }

    /**
     * Creates an unbounded {@link ObjectSet}.
     *
     * @param <T> the type of elements in the set.
     *
     * @return a new {@link ObjectSet}.
     */
    public static <T> ObjectSet<T> createObjectSet() {
        return USE_WORM_HASHING ? new ObjectWormSet<>() : new ObjectHashSet<>();
    }

    /**
     * Creates a bounded {@link ObjectSet}.
     *
     * @param <T> the type of elements in the set.
     * @param expectedElements the expected number of elements.
     *
     * @return a new {@link ObjectSet}.
     */
    public static <T> ObjectSet<T> createObjectSet(int expectedElements) {
        return USE_WORM_HASHING ? new ObjectWormSet<>(expectedElements) : new ObjectHashSet<>(expectedElements);
    }

    /**
     * Creates an {@link IntObjectMap}.
     *
     * @param <T> the type of the values in the map.
     *
     * @return a new {@link IntObjectMap}
     */
    public static <T> IntObjectMap<T> createIntObjectMap() {
        return USE_WORM_HASHING ? new IntObjectWormMap<>() : new IntObjectHashMap<>();
    }

    /**
     * Creates an {@link ObjectIntMap}.
     *
     * @param <T> the type of the keys in the map.
     *
     * @return a new {@link ObjectIntMap}.
     */
    public static <T> ObjectIntMap<T> createObjectIntMap() {
        return USE_WORM_HASHING ? new ObjectIntWormMap<>() : new ObjectIntHashMap<>();
    }

    /**
     * Creates an {@link ObjectByteMap}.
     *
     * @param <T> the type of the keys in the map.
     * @param expectedElements the initial capacity.
     * @param loadFactor the desired load factor.
     *
     * @return a new {@link ObjectByteMap}.
     */
    public static <T> ObjectByteMap<T> createObjectByteMap(int expectedElements, double loadFactor) {
        // The worm map takes no load factor, so loadFactor applies only to the plain hash map.
        return USE_WORM_HASHING
            ? new ObjectByteWormMap<>(expectedElements)
            : new ObjectByteHashMap<>(expectedElements, loadFactor);
    }

    /**
     * Clones the map.
     *
     * @param <T> the type of the values in the map.
     * @param map the map to clone.
     *
     * @return a clone of the map.
     */
    public static <T> IntObjectMap<T> cloneMap(IntObjectMap<T> map) {
        // The cast assumes the map came from this factory. The flag is fixed for the JVM's
        // lifetime, so a map from createIntObjectMap always matches. A map of the other kind
        // throws ClassCastException.
        return USE_WORM_HASHING ? ((IntObjectWormMap<T>) map).clone() : ((IntObjectHashMap<T>) map).clone();
    }

}
