/*
 * Tests three utilities. Quoted property lists are round-tripped through PropertyUtils, and
 * durations are parsed and formatted with TimeUtils. FastEncoder's UTF-8 bytes and length are
 * compared against the JDK encoder. Each test feeds edge inputs: embedded commas, quotes and
 * backslashes, empty items, blank or null text, bad unit suffixes, and unpaired surrogates.
 */
package com.dortaria.diffusion.utils;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.utils.tuple.Pair;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Session property lists read and written by {@link PropertyUtils}, durations read and written
 * by {@link TimeUtils}, and strings encoded by {@link FastEncoder}.
 */
class PropertyAndTimeUtilsTest {

    @Test
    void rolesSurviveFormattingAndParsing() {
        // LinkedHashSet keeps insertion order, which the exact formatted string below depends on.
        // The empty role checks that an empty item survives as "" instead of vanishing.
        final Set<String> roles = new LinkedHashSet<>(asList("ADMIN", "a,b", "say \"hi\"", "back\\slash", ""));

        final String formatted = PropertyUtils.setToString(roles);

        // Every item is wrapped in double quotes, and inner double quotes and backslashes get a
        // backslash escape. In the Java literal each backslash is doubled again, which is why say
        // "hi" appears as \"say \\\"hi\\\"\".
        assertEquals("\"ADMIN\",\"a,b\",\"say \\\"hi\\\"\",\"back\\\\slash\",\"\"", formatted);
        assertEquals(roles, PropertyUtils.stringToSet(formatted));
    }

    @Test
    void listsAcceptBothQuotesSpacesAndBareItems() {
        // Single and double quotes both delimit items, and spaces around items are trimmed. An
        // unquoted item keeps its inner space, as in "bare item".
        final List<String> list = PropertyUtils.stringToList(" 'x, y' , \"z\",  bare item ,\"z\"");

        assertEquals(asList("x, y", "z", "bare item", "z"), list);
        // The set form drops the repeated "z" but keeps the first-seen order of the rest.
        assertEquals(asList("x, y", "z", "bare item"), List.copyOf(PropertyUtils.stringToSet(" 'x, y' , \"z\",  bare item ,\"z\"")));
        assertEquals(List.of(), PropertyUtils.stringToList(null));
        assertEquals(List.of(), PropertyUtils.stringToList("   "));
    }

    @Test
    void unquoteRemovesOnlyAMatchingPair() {
        // Besides removing the outer single quotes, unquoteAndUnescape strips the backslashes
        // before the inner ' and ".
        assertEquals("it's \"here\"", PropertyUtils.unquoteAndUnescape("'it\\'s \\\"here\\\"'"));
        assertEquals("\"mixed'", PropertyUtils.unquote("\"mixed'"));
        // A lone quote character is returned as it is, so a pair needs at least two characters.
        assertEquals("\"", PropertyUtils.unquote("\""));
        assertEquals("", PropertyUtils.unquote("''"));
    }

    @Test
    void durationsAreReadWithTheirUnits() {
        // Surrounding spaces are trimmed, and an upper-case M gives minutes, unlike the two-letter
        // "ms".
        assertEquals(Pair.of(10L, TimeUnit.MINUTES), TimeUtils.parseTime(" 10M "));
        // A number with no suffix is read as milliseconds.
        assertEquals(Pair.of(250L, TimeUnit.MILLISECONDS), TimeUtils.parseTime("250"));
        assertEquals(Pair.of(250L, TimeUnit.MILLISECONDS), TimeUtils.parseTime("250ms"));
        assertEquals(Pair.of(3L, TimeUnit.SECONDS), TimeUtils.parseTime("3 s"));
        assertEquals(Pair.of(2L, TimeUnit.DAYS), TimeUtils.parseTime("2d"));
        // 2 hours × 3,600,000 ms per hour = 7,200,000 ms.
        assertEquals(7_200_000L, TimeUtils.parseMillis("2h"));

        // The rejected inputs are null, empty, a unit with no number, an unknown unit, a decimal,
        // a non-numeric value and two units.
        for (String bad : new String[] {null, "", "m", "10w", "1.5h", "ten s", "10 ms s"}) {
            assertThrows(IllegalArgumentException.class, () -> TimeUtils.parseTime(bad), bad);
        }
    }

    @Test
    void durationsAreWrittenInLargestUnitsSkippingZeros() {
        assertEquals("250ms", TimeUtils.millisecondsToTimeString(250));
        // 1999 ms becomes "1s": leftover milliseconds are dropped, not rounded, once there is a
        // whole second.
        assertEquals("1s", TimeUtils.millisecondsToTimeString(1999));
        // 26 h + 5 s = 93,605,000 ms. That splits into 1 day, 2 hours, 0 minutes and 5 seconds,
        // and the zero minutes are left out.
        assertEquals("1d 2h 5s", TimeUtils.millisecondsToTimeString(((26 * 60) * 60 + 5) * 1000L));
        assertEquals("1h", TimeUtils.millisecondsToTimeString(3_600_000));
    }

    @Test
    void utf8EncodingAndLengthMatchTheJdk() {
        // The cases cover one-, two-, three- and four-byte characters and unpaired surrogates. In
        // every case the expected bytes are whatever String.getBytes produces.
        for (String s : new String[] {"plain", "é ü", "\u20ac10", "\ud83d\ude00!", "lone \ud83d end", "\ude00"}) {
            final byte[] expected = s.getBytes(StandardCharsets.UTF_8);
            final ByteBuffer buffer = ByteBuffer.allocate(32);
            FastEncoder.utf8Encode(s, buffer);
            assertEquals(expected.length, FastEncoder.utf8Length(s), s);
            // The buffer's position after encoding marks how many bytes were written, so only that
            // prefix of the array is compared.
            assertArrayEquals(expected, Arrays.copyOf(buffer.array(), buffer.position()), s);
        }
    }
}
