/*
 * Checks each kind of selector the server parser builds by its type, its path prefix and the paths
 * it does and does not select. A leading > gives a path selector, ? a pattern matched part by
 * part, * a pattern over the whole path, and # a set whose members are separated by ////. Paths
 * and expressions are also checked for their canonical forms, and malformed expressions for
 * rejection.
 */
package com.dortaria.diffusion.topics.selectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.client.topics.TopicSelector.Type;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Topic selectors parsed by the server's parser, and the paths each kind selects.
 */
class ServerTopicSelectorParserImplTest {

    private final ServerTopicSelectorParser parser = new ServerTopicSelectorParserImpl();

    /**
     * Asserts that a selector selects the paths of {@code selected} and none of {@code others}
     * (both comma separated).
     */
    private void check(String expression, String selected, String others) {
        final InternalTopicSelector selector = parser.parse(expression);
        Arrays.stream(selected.split(",")).forEach(p -> assertEquals(true, selector.selects(p), expression + " " + p));
        Arrays.stream(others.split(",")).forEach(p -> assertEquals(false, selector.selects(p), expression + " " + p));
    }

    @Test
    void pathSelectorSelectsByWholeParts() {
        assertEquals(Type.PATH, parser.parse(">a/b").getType());
        check(">a/b", "a/b", "a,a/b/c,a/bc,b");
        // A trailing / selects only descendants and // selects the path and its descendants, both
        // by whole parts, so a/bc/d never matches.
        check(">a/b/", "a/b/c,a/b/c/d", "a/b,a/bc/d");
        check(">a/b//", "a/b,a/b/c/d", "a,a/bc/d");
    }

    @Test
    void splitPathPatternMatchesEachPartAfterItsLiteralPrefix() {
        final InternalTopicSelector selector = parser.parse("?a/.*");
        assertEquals(Type.SPLIT_PATH_PATTERN, selector.getType());
        assertEquals("a", selector.getPathPrefix());
        // A pattern part must match a single whole part, so ?a/.* selects a/b but neither a nor
        // a/b/c.
        check("?a/.*", "a/b,a/xyz", "a,a/b/c,b/a,ab/c");
        check("?a/b+/c", "a/b/c,a/bbb/c", "a/b/d,a/x/c,a/b");
        check("?.*/b", "x/b", "x/c,b");
        check("?a/b.*/", "a/bc/d", "a/bc");
        check("?a/b.*//", "a/bc,a/bc/d/e", "a,a/c/d");
        assertEquals("a/b", parser.parse("?a/b//").getPathPrefix());
        check("?a/b//", "a/b,a/b/c/d", "a,a/bc,a/c");
    }

    @Test
    void fullPathPatternMatchesTheWholePath() {
        assertEquals(Type.FULL_PATH_PATTERN, parser.parse("*a.*").getType());
        check("*a.*", "a,ab,a/b/c", "b/a,ba");
        check("*a/bc?/d", "a/b/d,a/bc/d", "a/bcc/d");
        check("*a/(b|c)/d", "a/c/d", "a/x/d");
        check("*a/b.*/", "a/bc/d", "a/bc,a");
        check("*a/b//", "a/b,a/b/c", "a/bc,a");
        // The expected prefixes show where the literal start is cut: after a/b for c.*, after a
        // for bc?, and to nothing for (b|c).
        assertEquals("a/b", parser.parse("*a/b/c.*").getPathPrefix());
        assertEquals("a", parser.parse("*a/bc?/d").getPathPrefix());
        assertEquals("", parser.parse("*a/(b|c)/d").getPathPrefix());
    }

    @Test
    void selectorSetSelectsTheUnionOfItsComponents() {
        final InternalTopicSelector set = parser.parse("#>a////>b");
        assertEquals(Type.SELECTOR_SET, set.getType());
        assertEquals("", set.getPathPrefix());
        check("#>a////>b", "a,b", "c,a/b,ab");
        check("#>a//////*b.*/", "a,a/x,b/y", "b,c/a");
        assertEquals("#>a//////*b.*/", parser.parse("#>a//////*b.*/").getExpression());
        // The set's prefix is what its members' prefixes share, as the values show: a/b and a give
        // a, while a and b share nothing.
        assertEquals("a", parser.parse("#>a/b////?a/c.*").getPathPrefix());
    }

    @Test
    void pathsAndExpressionsAreCanonical() {
        assertEquals("a/b", TopicPathUtilities.canonicalisePath("/a//b/"));
        assertEquals("", TopicPathUtilities.canonicalisePath("///"));
        final String canonical = "a/b/c";
        // Identity is asserted, not equality: a path that is already canonical comes back as the
        // same String instance.
        assertEquals(true, canonical == TopicPathUtilities.canonicalisePath(canonical));

        assertEquals(">a/b", parser.parse("/a//b").getExpression());
        assertEquals(">a/b/", parser.parse(">/a/b/").getExpression());
        // topicPathToSelector canonicalises the path first, so /a/b/ gives a selector equal to the
        // one parsed from >a/b.
        assertEquals(parser.parse(">a/b"), parser.topicPathToSelector("/a/b/"));
    }

    @Test
    void invalidSelectorsAreRejected() {
        // Empty text, broken regexes and a type character with nothing after it each throw
        // IllegalArgumentException.
        for (String expression : new String[] {"", "?a/[b", "*(a", "*", "?", "#"}) {
            assertThrows(IllegalArgumentException.class, () -> parser.parse(expression), expression);
        }
    }
}
