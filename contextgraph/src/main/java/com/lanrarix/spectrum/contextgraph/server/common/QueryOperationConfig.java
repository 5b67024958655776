package com.lanrarix.spectrum.contextgraph.server.common;

import com.lanrarix.spectrum.contextgraph.server.common.argument.Argument;

/**
 * Renders operator tests as calls to the helper class that evaluates condition expressions, such
 * as {@code util.QueryOperations.greaterThan(trigger.get("age"), "30")}.
 */
public final class QueryOperationConfig {

    /**
     * The helper class the rendered calls name.
     */
    public static final String QUERY_OPERATIONS = "util.QueryOperations";

    private QueryOperationConfig() {
    }

    /**
     * Appends a call that compares the current value of argument1 with argument2:
     * {@code util.QueryOperations.<operation>(<argument1>, <argument2>)}.
     *
     * @param s         where the text goes
     * @param argument1 the tested value
     * @param argument2 the comparison value
     * @param operation the helper method
     * @param isTrigger true if the item is the one that triggered the monitor
     * @return s
     */
    public static StringBuilder appendOperation(final StringBuilder s, final Argument argument1,
            final Argument argument2, final String operation, final boolean isTrigger) {
        appendCallStart(s, operation);
        argument1.appendArgument(s, true, isTrigger);
        s.append(", ");
        argument2.appendArgument(s, true, isTrigger);
        return s.append(')');
    }

    /**
     * Appends a call that compares the current value of argument1 with argument2 at a similarity
     * level: {@code util.QueryOperations.<operation>(<argument1>, <argument2>, "<similarity>")}.
     *
     * @param s          where the text goes
     * @param argument1  the tested value
     * @param argument2  the comparison value
     * @param similarity the similarity level
     * @param operation  the helper method
     * @param isTrigger  true if the item is the one that triggered the monitor
     * @return s
     */
    public static StringBuilder appendOperation(final StringBuilder s, final Argument argument1,
            final Argument argument2, final String similarity, final String operation, final boolean isTrigger) {
        appendCallStart(s, operation);
        argument1.appendArgument(s, true, isTrigger);
        s.append(", ");
        argument2.appendArgument(s, true, isTrigger);
        return s.append(", \"").append(escapeText(similarity)).append("\")");
    }

    /**
     * Appends a call that tests how argument1 changed, given its value before and after the change,
     * against argument2:
     * {@code util.QueryOperations.<operation>(<argument1 before>, <argument1 now>, <argument2>)}.
     *
     * @param s         where the text goes
     * @param argument1 the changed value
     * @param argument2 the comparison value
     * @param operation the helper method
     * @param isTrigger true if the item is the one that triggered the monitor
     * @return s
     */
    public static StringBuilder appendChangeOperation(final StringBuilder s, final Argument argument1,
            final Argument argument2, final String operation, final boolean isTrigger) {
        appendCallStart(s, operation);
        argument1.appendArgument(s, false, isTrigger);
        s.append(", ");
        argument1.appendArgument(s, true, isTrigger);
        s.append(", ");
        argument2.appendArgument(s, true, isTrigger);
        return s.append(')');
    }

    private static void appendCallStart(final StringBuilder s, final String operation) {
        s.append(QUERY_OPERATIONS).append('.').append(operation).append('(');
    }

    private static String escapeText(final String text) {
        return text == null ? null : text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
