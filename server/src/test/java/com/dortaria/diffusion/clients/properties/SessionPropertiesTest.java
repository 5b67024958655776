/*
 * Checks which entries getAllPropertiesExcluding keeps from a session's properties when given
 * wildcards, named keys or both.
 */
package com.dortaria.diffusion.clients.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Leaving out session properties, with the wildcards for all fixed ({@code *F}) and all user
 * ({@code *U}) properties.
 */
class SessionPropertiesTest {

    @Test
    void excludingLeavesOutWildcardClassesAndNamedKeys() {
        // The two $ keys are the ones the fixed wildcard drops, and the other two the ones the
        // user wildcard drops.
        final SessionProperties properties = SessionIndex.createSessionProperties(null,
            Map.of("$Principal", "fred", "$Roles", "\"CLIENT\"", "Colour", "red", "Size", "large"));

        assertEquals(Map.of("Colour", "red", "Size", "large"), properties.getAllPropertiesExcluding(List.of("*F")));
        assertEquals(Map.of("$Principal", "fred", "$Roles", "\"CLIENT\""),
            properties.getAllPropertiesExcluding(List.of("*U")));
        // Named keys drop only themselves, from either class.
        assertEquals(Map.of("$Principal", "fred", "Size", "large"),
            properties.getAllPropertiesExcluding(List.of("$Roles", "Colour")));
        assertEquals(Map.of("Size", "large"), properties.getAllPropertiesExcluding(List.of("*F", "Colour")));
        // Both wildcards together leave nothing.
        assertEquals(Map.of(), properties.getAllPropertiesExcluding(List.of("*F", "*U")));
    }
}
