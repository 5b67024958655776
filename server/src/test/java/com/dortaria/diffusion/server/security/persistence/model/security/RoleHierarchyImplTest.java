/*
 * Builds RoleHierarchyImpl from a map of each role to the roles it directly includes. The tests
 * check the transitive closures in both directions, the direct relations, and that any cycle makes
 * the constructor throw CycleException.
 */
package com.dortaria.diffusion.server.security.persistence.model.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Role hierarchies: the closures of included and including roles, and the cycles refused.
 */
class RoleHierarchyImplTest {

    @Test
    void closuresFollowEveryPathOfInclusion() throws Exception {
        // ADMIN reaches CLIENT through both OPERATOR and AUDITOR, and GUEST appears only as an
        // included role.
        final RoleHierarchy hierarchy = new RoleHierarchyImpl(Map.of(
            "ADMIN", Set.of("OPERATOR", "AUDITOR"),
            "OPERATOR", Set.of("CLIENT"),
            "AUDITOR", Set.of("CLIENT"),
            "CLIENT", Set.of("GUEST")));

        assertEquals(Set.of("OPERATOR", "AUDITOR", "CLIENT", "GUEST"), hierarchy.getAllIncludedRoles().get("ADMIN"));
        assertEquals(Set.of("CLIENT", "GUEST"), hierarchy.getAllIncludedRoles().get("OPERATOR"));
        // Every role above GUEST includes it, directly or transitively.
        assertEquals(Set.of("ADMIN", "OPERATOR", "AUDITOR", "CLIENT"), hierarchy.getAllIncludingRoles().get("GUEST"));
        assertEquals(Set.of("ADMIN"), hierarchy.getAllIncludingRoles().get("AUDITOR"));
        // Direct relations only: OPERATOR maps to CLIENT without GUEST.
        assertEquals(Set.of("CLIENT"), hierarchy.getRoleRelations().get("OPERATOR"));
    }

    @Test
    void aRoleThatIncludesItselfDirectlyOrThroughOthersIsRefused() {
        // A role that includes itself directly is refused.
        assertThrows(CycleException.class, () -> new RoleHierarchyImpl(Map.of("A", Set.of("A"))));
        // A longer cycle A, B, C, A is refused even though C also includes D, which is outside the
        // cycle.
        assertThrows(CycleException.class, () -> new RoleHierarchyImpl(Map.of(
            "A", Set.of("B"),
            "B", Set.of("C"),
            "C", Set.of("D", "A"))));
    }
}
