/*
 * Constructs four operators and checks their names and support flags, and that flags they leave
 * unset keep the Operator defaults.
 */
package com.lanrarix.spectrum.contextgraph;

import com.lanrarix.spectrum.contextgraph.server.common.operator.Exists;
import com.lanrarix.spectrum.contextgraph.server.common.operator.GreaterThan;
import com.lanrarix.spectrum.contextgraph.server.common.operator.IncreasedBy;
import com.lanrarix.spectrum.contextgraph.server.common.operator.RoughlySimilarTo;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each operator tells what it supports; unset flags keep the defaults. */
class OperatorSupportTest {

    @Test
    void operatorsTellWhatTheySupport() {
        final Exists exists = new Exists();
        assertEquals("Exists", exists.getName());
        // Both defaults of true hold for Exists.
        assertTrue(exists.isComparisonValueIgnored());
        assertTrue(exists.isSupportsSourceTargetProperties());
        // 10 is the size of the full default type list, so Exists does not narrow it.
        assertEquals(10, exists.getSupportedTypes().size());

        final GreaterThan greaterThan = new GreaterThan();
        assertTrue(greaterThan.isNumericOnly());
        assertFalse(greaterThan.isComparisonValueIgnored());
        assertTrue(greaterThan.getSupportedTypes().contains("datetime"));
        // GreaterThan narrows its types: datetime is accepted, string is not.
        assertFalse(greaterThan.getSupportedTypes().contains("string"));

        final IncreasedBy increasedBy = new IncreasedBy();
        assertTrue(increasedBy.isSupportsTimeSpan());
        // IncreasedBy turns on time-span values and turns off source and target properties, both
        // away from the defaults.
        assertFalse(increasedBy.isSupportsSourceTargetProperties());

        final RoughlySimilarTo fuzzy = new RoughlySimilarTo();
        assertEquals("Roughly Similar To", fuzzy.getName());
        assertTrue(fuzzy.getSupportedTypes().contains("boolean"));
        // The fuzzy type list keeps boolean but leaves out date.
        assertFalse(fuzzy.getSupportedTypes().contains("date"));
    }
}
