/*
 * Parses subscription range strings and checks the window, the limit and the errors.
 */
package com.dortaria.diffusion.timeseries.dsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser.Range;

import org.junit.jupiter.api.Test;

/**
 * The TimeSeriesSubscriptionRange grammar, read through {@link TimeSeriesRangeParserImpl}.
 */
class TimeSeriesRangeParserImplTest {

    private final TimeSeriesRangeParser parser = new TimeSeriesRangeParserImpl();

    @Test
    void parsesWindowAndLimitInAnyCase() {
        // Keywords match in any case; 2h is 2 × 3,600,000 ms, 7,200,000.
        final Range range = parser.parse("LAST 2h limit 100");
        assertEquals(7_200_000L, range.getDuration());
        assertEquals(100L, range.getLimit());

        // An empty range leaves both window and limit at Long.MAX_VALUE.
        final Range unbounded = parser.parse("");
        assertEquals(Long.MAX_VALUE, unbounded.getDuration());
        assertEquals(Long.MAX_VALUE, unbounded.getLimit());
    }

    @Test
    void rejectsMalformedRange() {
        final IllegalArgumentException e =
            assertThrows(IllegalArgumentException.class, () -> parser.parse("last 10 limit 5"));
        // A duration with no unit fails where the unit should be: "last " fills columns 1 to 5,
        // "10" columns 6 and 7, so column 8 follows it.
        assertTrue(e.getMessage().endsWith(" at 1:8"), e.getMessage());
        // A limit takes a plain count, not a duration.
        assertThrows(IllegalArgumentException.class, () -> parser.parse("limit 5m"));
    }
}
