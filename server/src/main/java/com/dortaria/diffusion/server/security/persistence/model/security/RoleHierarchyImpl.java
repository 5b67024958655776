/*
 * Holds which roles include which, copied from the given map and checked for cycles before
 * anything else is built. From the direct relations, the constructor derives once the full set of
 * roles each role includes, and the inverse map of which roles include each role. The getters
 * return these unmodifiable maps. Equality and hash use only the direct relations, because the
 * other two maps follow from them.
 */
package com.dortaria.diffusion.server.security.persistence.model.security;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * An immutable role hierarchy, checked for cycles when built.
 */
@Immutable
public final class RoleHierarchyImpl implements RoleHierarchy {

    private final Map<String, Set<String>> relations;
    private final Map<String, Set<String>> allIncluded;
    private final Map<String, Set<String>> allIncluding;

    /**
     * An empty hierarchy.
     */
    public RoleHierarchyImpl() {
        relations = Collections.emptyMap();
        allIncluded = Collections.emptyMap();
        allIncluding = Collections.emptyMap();
    }

    /**
     * Constructor.
     *
     * @param relations the roles each role directly includes
     * @throws CycleException if a role would include itself
     */
    public RoleHierarchyImpl(Map<String, Set<String>> relations) throws CycleException {
        // Each inclusion set is copied, so later changes to the caller's map or sets cannot alter
        // the hierarchy; LinkedHashMap keeps the caller's key order.
        final Map<String, Set<String>> copy = new LinkedHashMap<>();
        relations.forEach((role, included) ->
            copy.put(role, Collections.unmodifiableSet(new HashSet<>(included))));
        // All cycles are rejected before any closure is computed; a role that lists itself, such
        // as A -> {A}, throws at once.
        for (String role : copy.keySet()) {
            checkNoCycle(copy, role, role, new HashSet<>());
        }
        this.relations = Collections.unmodifiableMap(copy);
        final Map<String, Set<String>> included = new LinkedHashMap<>();
        final Map<String, Set<String>> including = new LinkedHashMap<>();
        for (String role : copy.keySet()) {
            final Set<String> closure = new HashSet<>();
            collect(copy, role, closure);
            included.put(role, Collections.unmodifiableSet(closure));
            // Example: with A -> {B} and B -> {C}, A's closure is {B, C} and B's is {C}, so the
            // inverse map gets B -> {A} and C -> {A, B}. C has no entry in the included map
            // because it is not a key.
            closure.forEach(r -> including.computeIfAbsent(r, k -> new HashSet<>()).add(role));
        }
        including.replaceAll((k, v) -> Collections.unmodifiableSet(v));
        allIncluded = Collections.unmodifiableMap(included);
        allIncluding = Collections.unmodifiableMap(including);
    }

    /**
     * Depth-first walk. Adding a role to the closure before recursing means each role is expanded
     * once, even where several paths reach it.
     */
    private static void collect(Map<String, Set<String>> relations, String role, Set<String> closure) {
        for (String included : relations.getOrDefault(role, Collections.emptySet())) {
            if (closure.add(included)) {
                collect(relations, included, closure);
            }
        }
    }

    private static void checkNoCycle(
        Map<String, Set<String>> relations,
        String start,
        String role,
        Set<String> visited) throws CycleException {
        for (String included : relations.getOrDefault(role, Collections.emptySet())) {
            // Any path from start back to start is a cycle: with A -> {B} and B -> {A}, checking
            // from A reaches A through B and throws for A.
            if (included.equals(start)) {
                throw new CycleException(start);
            }
            if (visited.add(included)) {
                checkNoCycle(relations, start, included, visited);
            }
        }
    }

    @Override
    public Map<String, Set<String>> getRoleRelations() {
        return relations;
    }

    @Override
    public Map<String, Set<String>> getAllIncludedRoles() {
        return allIncluded;
    }

    @Override
    public Map<String, Set<String>> getAllIncludingRoles() {
        return allIncluding;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof RoleHierarchyImpl && relations.equals(((RoleHierarchyImpl) o).relations);
    }

    @Override
    public int hashCode() {
        return relations.hashCode();
    }

    @Override
    public String toString() {
        return relations.toString();
    }
}
