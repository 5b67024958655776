/*
 * Checks how MQTT topic filters are converted into selector strings. Each result is parsed with
 * the server's selector parser, and the parsed selector is asked which topic paths it selects.
 * Malformed filters and shared-subscription filters must throw, and only topic names without
 * wildcards count as valid for publishing.
 */
package com.dortaria.diffusion.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * MQTT topic filters, turned into topic selectors as an MQTT session subscribes, and the topics
 * each then selects.
 */
class MQTTFiltersTest {

    private final ServerTopicSelectorParserImpl parser = new ServerTopicSelectorParserImpl();

    /**
     * Both path arguments are comma-separated: every path in selected must be selected and every
     * path in others must not, and each assertion message names the filter and the path.
     */
    private void check(String filter, String selected, String others) throws Exception {
        final InternalTopicSelector selector = parser.parse(MQTTFilters.filterToSelector(filter));
        Arrays.stream(selected.split(",")).forEach(p -> assertTrue(selector.selects(p), filter + " " + p));
        // Splitting an empty string gives one empty element, so this filter stops a case with no
        // others, like "#", from asserting that the empty path is refused.
        Arrays.stream(others.split(",")).filter(p -> !p.isEmpty())
            .forEach(p -> assertFalse(selector.selects(p), filter + " " + p));
    }

    @Test
    void filtersSelectTheTopicsMqttMatches() throws Exception {
        check("sport/tennis", "sport/tennis", "sport,sport/tennis/player1,sport/tennisx");
        check("sport/tennis/#", "sport/tennis,sport/tennis/player1,sport/tennis/a/b", "sport,sport/tennisx");
        // The dot and the parentheses match literally: "axb/(c)" is refused, so the dot is not any
        // character, and "a.b/c" is refused, so the parentheses are not a group.
        check("a.b/(c)", "a.b/(c)", "axb/(c),a.b/c");
        check("#", "a,a/b/c", "");
        check("sport/+", "sport/tennis,sport/golf", "sport,sport/tennis/player1,news/tennis");
        // Each "+" stands for exactly one level: two levels then "ranking" match, but one level or
        // an extra trailing level does not.
        check("+/+/ranking", "sport/tennis/ranking", "sport/ranking,sport/tennis/ranking/x");
        // "sport/tennis" is selected because the trailing "#" also matches the level above it, as
        // in the second case.
        check("sport/+/#", "sport/tennis,sport/tennis/player1", "sport,news/tennis");
        check("a.b/+", "a.b/x", "axb/x");
    }

    @Test
    void invalidAndSharedFiltersAreRefused() {
        // Refused filters: an empty one, "#" not alone in its level or not last, "+" sharing a
        // level with other characters, and a NUL character.
        for (String filter : new String[] {"", "sport/tennis#", "sport/#/ranking", "sport+", "a/+b", "a/\0"}) {
            assertThrows(MQTTTopicFilterInvalidException.class, () -> MQTTFilters.filterToSelector(filter), filter);
        }
        // A filter starting with "$share/" throws its own exception, not the invalid-filter one.
        assertThrows(MQTTSharedSubscriptionsUnsupportedException.class, () -> MQTTFilters.filterToSelector("$share/g/a"));
    }

    @Test
    void publishedTopicNamesHaveNoWildcards() {
        assertTrue(MQTTFilters.isValidTopicName("sport/tennis"));
        assertEquals(false, MQTTFilters.isValidTopicName("sport/+"));
        assertEquals(false, MQTTFilters.isValidTopicName("sport/#"));
        assertEquals(false, MQTTFilters.isValidTopicName(""));
    }
}
