/*
 * Holds a non-null hierarchy index from paths to sets of server ids so entry processors can store
 * it as a map value, and defines equality, hashing and a map view by the index's content.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast;

import com.dortaria.diffusion.topics.collections.HierarchyIndex;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class StringSetHierarchyIndexWrapper {

    private final HierarchyIndex<Set<String>> hierarchyIndex;

    /**
     * Constructor.
     *
     * @param hierarchyIndex the index, which cannot be null
     */
    public StringSetHierarchyIndexWrapper(HierarchyIndex<Set<String>> hierarchyIndex) {
        this.hierarchyIndex = Objects.requireNonNull(hierarchyIndex, "hierarchy index is null");
    }

    /**
     * Converts the index to a Map.
     *
     * @return the converted map
     */
    public Map<String, Set<String>> asMap() {

        // Builds a new HashMap on each call by putting every path and set that the index's forEach
        // visits.
        Map<String, Set<String>> map = new HashMap<>();
        hierarchyIndex.forEach(map::put);
        return map;
    }

    public HierarchyIndex<Set<String>> getHierarchyIndex() {
        return hierarchyIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof StringSetHierarchyIndexWrapper)) {
            return false;
        }

        StringSetHierarchyIndexWrapper that = (StringSetHierarchyIndexWrapper)o;
        // Content equality: wrappers around two different index objects with the same path-to-set
        // pairs are equal; instanceof also lets subclasses take part.
        return this.asMap().equals(that.asMap());
    }

    @Override
    public int hashCode() {
        // Hashes the same map view that equals compares, keeping the two consistent.
        return Objects.hash(this.asMap());
    }

    @Override
    public String toString() {
        return "StringSetHierarchyIndexWrapper{"
            + "hierarchyIndex=" + hierarchyIndex + '}';
    }
}
