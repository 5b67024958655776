/*
 * Checks the expression text that operators, a condition and a literal argument render, including
 * how isTrigger chooses between trigger and item, how ignoreCase changes the test, and how quoting
 * works.
 */
package com.lanrarix.spectrum.contextgraph;

import com.lanrarix.spectrum.contextgraph.server.common.argument.Argument;
import com.lanrarix.spectrum.contextgraph.server.common.argument.ItemPropertyArgument;
import com.lanrarix.spectrum.contextgraph.server.common.argument.LiteralArgument;
import com.lanrarix.spectrum.contextgraph.server.common.monitors.EdgeCondition;
import com.lanrarix.spectrum.contextgraph.server.common.operator.Contains;
import com.lanrarix.spectrum.contextgraph.server.common.operator.DoesNotEqual;
import com.lanrarix.spectrum.contextgraph.server.common.operator.IncreasedBy;
import com.lanrarix.spectrum.contextgraph.server.common.operator.Operator;
import com.lanrarix.spectrum.contextgraph.server.common.operator.VerySimilarTo;

import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Conditions and operators render as boolean expression text. */
class ExpressionRenderingTest {

    private static final Argument NAME = new ItemPropertyArgument("name");

    /**
     * Renders with isTrigger true, so the tested property is read from trigger.
     */
    private static String render(final Operator operator, final Argument argument2, final boolean ignoreCase) {
        return operator.appendExpression(new StringBuilder(), NAME, argument2, ignoreCase, true).toString();
    }

    @Test
    void operatorsRenderTheirTests() {
        // With ignoreCase set, DoesNotEqual negates equalsIgnoreCase, and the literal renders as a
        // quoted string.
        assertEquals("!util.QueryOperations.equalsIgnoreCase(trigger.get(\"name\"), \"Ann\")",
                render(new DoesNotEqual(), new LiteralArgument("Ann"), true));
        // Contains upper-cases both sides for ignoreCase: the literal Ann appears as ANN, and a
        // null check guards the toString call.
        assertEquals("trigger.get(\"name\") != null && trigger.get(\"name\").toString().toUpperCase().contains(\"ANN\")",
                render(new Contains(), new LiteralArgument("Ann"), true));
        assertEquals("util.QueryOperations.fuzzy(trigger.get(\"name\"), \"Ann\", \"verySimilar\")",
                render(new VerySimilarTo(), new LiteralArgument("Ann"), false));
        // IncreasedBy compares the previous trigger's value with the current one and passes the
        // literal 5 as text.
        assertEquals("util.QueryOperations.increasedBy(previousTrigger.get(\"name\"), trigger.get(\"name\"), \"5\")",
                render(new IncreasedBy(), new LiteralArgument("5"), false));
    }

    @Test
    void conditionRendersWithPreconditionOnItsProperties() {
        final EdgeCondition condition = new EdgeCondition();
        condition.argument1 = new ItemPropertyArgument("since");
        condition.conditionOperator = new DoesNotEqual();
        condition.argument2 = new ItemPropertyArgument("until");
        final StringBuilder s = new StringBuilder();
        final Set<String> used = new HashSet<>();
        used.add("since");
        // Because since is already in the set, only until gets a change test, led by an OR
        // operator so it joins the text before it.
        condition.appendPrecondition(s, used, false);
        assertEquals(" || previousItem.get(\"until\") != item.get(\"until\")", s.toString());
        // Without ignoreCase DoesNotEqual uses equals, and isTrigger false reads both properties
        // from item.
        assertEquals("!util.QueryOperations.equals(item.get(\"since\"), item.get(\"until\"))",
                condition.appendExpression(new StringBuilder(), false).toString());
    }

    @Test
    void literalQuotesAndBackslashesAreEscaped() {
        // Each quote becomes a backslash and a quote, the backslash becomes two backslashes, and
        // the whole value is wrapped in quotes.
        assertEquals("\"say \\\"hi\\\" \\\\ bye\"",
                new LiteralArgument("say \"hi\" \\ bye").appendArgument(new StringBuilder(), true, true).toString());
    }
}
