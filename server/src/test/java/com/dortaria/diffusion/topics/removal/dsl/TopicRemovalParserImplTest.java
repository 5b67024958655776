/*
 * Parses removal policy texts with a factory whose products are only strings of the calls made, so
 * each expected string spells out the tree the parser built. Periods come out as whole seconds,
 * criteria nest through and/or, and the selector is either quoted in the text or derived from the
 * topic path. The pre-parser's rewrite of the session clause is fed back through the parser, and
 * for invalid texts only the first reported error is checked.
 */
package com.dortaria.diffusion.topics.removal.dsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.dsl.ParserException;

import org.junit.jupiter.api.Test;

/**
 * The TopicRemovalPolicy grammar, read through {@link TopicRemovalParserImpl} and
 * {@link TopicRemovalPreParserImpl}.
 */
class TopicRemovalParserImplTest {

    /** A policy or condition shown as the factory calls that built it. */
    private record Text(String text)
        implements TopicRemovalPolicyFactory.Policy, TopicRemovalPolicyFactory.PolicyCondition {
        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Builds name(arg1, arg2, ...) with ", " before every argument but the first, so a call with
     * no arguments gives name().
     */
    private static Text text(String name, Object... args) {
        final StringBuilder result = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            result.append(i == 0 ? "" : ", ").append(args[i]);
        }
        return new Text(result.append(')').toString());
    }

    /**
     * Each method records its arguments rather than building a policy, so a nested condition
     * prints inside its parent, as in and(noUpdates(600, 3600), ...).
     */
    private static final TopicRemovalPolicyFactory<Text, Text> FACTORY = new TopicRemovalPolicyFactory<>() {
        public Text policy(Text condition, String removeSelector) { return text("policy", condition, removeSelector); }
        public Text timeAfter(long amount) { return text("timeAfter", amount); }
        public Text timeAfter(String time) { return text("timeAfter", time); }
        public Text subscriptionsLessThan(int n, boolean local, int forPeriod, int afterPeriod) {
            return text("subscriptionsLessThan", n, local, forPeriod, afterPeriod);
        }
        public Text noUpdates(int forPeriod, int afterPeriod) { return text("noUpdates", forPeriod, afterPeriod); }
        public Text noSessionHas(String filter, boolean local, int forPeriod, int afterPeriod) {
            return text("noSessionHas", filter, local, forPeriod, afterPeriod);
        }
        public Text and(Text left, Text right) { return text("and", left, right); }
        public Text or(Text left, Text right) { return text("or", left, right); }
    };

    private final TopicRemovalParserImpl<Text, Text> parser = new TopicRemovalParserImpl<>(FACTORY);

    @Test
    void parsesCriteriaPeriodsAndSelector() throws ParserException {
        // 10m, 1h and 20m show as 600, 3600 and 1200 seconds; a criterion with no "after" gets 0,
        // and one without "local" gets false.
        assertEquals(
            "policy(and(noUpdates(600, 3600), subscriptionsLessThan(1, false, 1200, 0)), ?a/b//)",
            parser.parse("x", "when no updates for 10m after 1h and subscriptions < 1 for 20m remove '?a/b//'")
                .toString());
        // AND binds tighter than OR; "remove branch" selects the topic's branch.
        assertEquals(
            "policy(or(timeAfter(1000), and(noSessionHas($Principal is \"p\", true, 86400, 0), "
                + "subscriptionsLessThan(2, true, 1, 0))), ?x/y//)",
            parser.parse("x/y", "when time after 1000 or no local session has '$Principal is \"p\"' for 1d "
                + "and local subscriptions < 2 for 1s remove branch").toString());
    }

    @Test
    void preParsedTextParsesAgain() throws ParserException {
        final String rewritten =
            new TopicRemovalPreParserImpl().parse("when (this session closes or time after 5)", "s1");
        assertEquals("when (no local session has '$SessionId is \"s1\"' or time after 5)", rewritten);
        // With no remove clause the selector is null, and the rewritten session clause becomes a
        // local noSessionHas with both periods 0.
        assertEquals("policy(or(noSessionHas($SessionId is \"s1\", true, 0, 0), timeAfter(5)), null)",
            parser.parse("x", rewritten).toString());
    }

    @Test
    void rejectsInvalidPolicies() {
        assertEquals("'this session closes' clause not permitted", assertThrows(ParserException.class,
            () -> parser.parse("x", "when this session closes")).getErrors().get(0).getMessage());
        assertEquals("Duplicate 'time after' criteria", assertThrows(ParserException.class,
            () -> parser.parse("x", "when time after 1 and time after 2")).getErrors().get(0).getMessage());
        final String syntaxError = assertThrows(ParserException.class,
            () -> parser.parse("x", "when no updates remove")).getErrors().get(0).getMessage();
        // Sixteen characters precede "remove", so the error points at that token, which may not
        // follow "no updates".
        assertTrue(syntaxError.endsWith(" at line 1 column 16"), syntaxError);
        // Periods of more seconds than an int holds are reported, neither thrown nor wrapped.
        assertThrows(ParserException.class, () -> parser.parse("x", "when no updates for 99999999999s"));
        // 30000 days is 2592000000 seconds, past Integer.MAX_VALUE of 2147483647, so it must be
        // rejected just as the larger seconds count above.
        assertThrows(ParserException.class, () -> parser.parse("x", "when no updates for 30000d"));
    }
}
