/*
 * Parses SessionPropertiesQuery strings into CQEngine queries and evaluates them against sessions
 * built from plain maps. The parser is given a lookup that turns a known property name into an
 * attribute, or null for any other name, and a separate attribute for the roles property. Matching
 * then reads property values from the session through those attributes.
 */
package com.dortaria.diffusion.clients.properties.parser;

import static com.googlecode.cqengine.query.QueryFactory.noQueryOptions;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.clients.properties.MultiValuePropertyAttribute;
import com.dortaria.diffusion.clients.properties.ParseQueryException;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.properties.SingleValuePropertyAttribute;
import com.dortaria.diffusion.utils.PropertyUtils;
import com.googlecode.cqengine.query.Query;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The SessionPropertiesQuery grammar, read through {@link CQSessionPropertiesQueryParserImpl}.
 */
class CQSessionPropertiesQueryParserImplTest {

    /**
     * The only names the lookup below accepts; any other property name in a query makes parsing
     * fail.
     */
    private static final Set<String> KNOWN = Set.of("$Principal", "Department", "Country");

    private final CQSessionPropertiesQueryParser parser = new CQSessionPropertiesQueryParserImpl(
        name -> KNOWN.contains(name) ? new SingleValuePropertyAttribute(name) : null,
        new MultiValuePropertyAttribute("$Roles"));

    /**
     * Answers every method call with the map value for its first argument, so an absent property
     * reads as null.
     */
    private static SessionProperties session(Map<String, String> properties) {
        return (SessionProperties) Proxy.newProxyInstance(SessionProperties.class.getClassLoader(),
            new Class<?>[] {SessionProperties.class}, (proxy, method, args) -> properties.get(args[0]));
    }

    @Test
    void queryMatchesSessions() throws ParseQueryException {
        // Keywords appear in both upper and lower case, and strings in both quote styles.
        final Query<SessionProperties> query =
            parser.parseQuery("$Principal is \"admin\" AND (Department in ['Sales', 'IT'] or not has Country)");
        assertTrue(query.matches(
            session(Map.of("$Principal", "admin", "Department", "IT", "Country", "FR")), noQueryOptions()));
        // No Department and no Country, so not has Country makes the bracketed part true.
        assertTrue(query.matches(session(Map.of("$Principal", "admin")), noQueryOptions()));
        // Country is present and there is no Department, so both branches of the bracketed part
        // fail.
        assertFalse(query.matches(session(Map.of("$Principal", "admin", "Country", "FR")), noQueryOptions()));
        assertFalse(query.matches(session(Map.of("$Principal", "guest")), noQueryOptions()));

        final Query<SessionProperties> roles = parser.parseQuery("hasRoles [\"ADMIN\", 'OPERATOR']");
        // The roles value is held as one string in the form PropertyUtils writes a set.
        final String both = PropertyUtils.setToString(Set.of("ADMIN", "OPERATOR", "CLIENT"));
        assertTrue(roles.matches(session(Map.of("$Roles", both)), noQueryOptions()));
        // A session with ADMIN alone lacks OPERATOR, so every listed role must be held.
        assertFalse(roles.matches(session(Map.of("$Roles", "\"ADMIN\"")), noQueryOptions()));
    }

    @Test
    void reportsInvalidQueries() {
        // The lookup returns null for Unknown, which the error reports by name.
        assertEquals("Invalid property name Unknown", assertThrows(ParseQueryException.class,
            () -> parser.parseQuery("Country is 'FR' or Unknown is 'x'")).getErrors().get(0).getMessage());
        // Without brackets after in, the error points at Sales, which begins at zero-based offset
        // 14.
        assertEquals(14, assertThrows(ParseQueryException.class,
            () -> parser.parseQuery("Department in Sales")).getErrors().get(0).getColumn());
    }
}
