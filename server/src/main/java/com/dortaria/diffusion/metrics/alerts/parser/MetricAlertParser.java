/*
 * Turns an alert's specification text into a MetricAlertModel by recursive descent, using a
 * per-call Parse object whose helpers all advance one shared read position. The clauses are read
 * in a fixed order, the topic path is split into literal text and JSON pointers, and conditions
 * become predicates over metric samples, with not binding tighter than and, and and tighter than
 * or. Only the id counter is shared between calls. Any failure throws a ParserException whose one
 * error names the position reached.
 */
package com.dortaria.diffusion.metrics.alerts.parser;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.dsl.ParserErrors;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.metrics.alerts.InternalMetricAlert;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import net.jcip.annotations.ThreadSafe;

/**
 * Parses the specifications of metric alerts:
 *
 * <pre>
 * select METRIC [from_server SERVER] into_topic PATH
 *     [with_properties { NAME: 'VALUE', ... }]
 *     [where CONDITION] [disable_until CONDITION]
 * </pre>
 *
 * The alert topics are JSON topics. A path may hold {@code <scalar(/pointer)>}
 * parts, replaced by the scalar at that JSON pointer in the alert value, such
 * as {@code <scalar(/dimensions/job)>}. A condition combines comparisons with
 * {@code and}, {@code or}, {@code not} and parentheses; a comparison is
 * {@code value} or {@code dimensions.LABEL}, one of
 * {@code = != > >= < <=}, and a number or a quoted string.
 */
@ThreadSafe
public final class MetricAlertParser {

    /**
     * Atomic so concurrent parses never receive the same id; the first id handed out is 1.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong();

    /**
     * Parse a metric alert.
     *
     * @param alert the alert
     * @return the model of the alert
     * @throws ParserException if the specification is not valid
     */
    public MetricAlertModel parse(InternalMetricAlert alert) throws ParserException {
        // A fresh Parse per call keeps the mutable position out of this object, which therefore
        // holds no state of its own.
        return new Parse(alert).model();
    }

    /**
     * The parse of one specification.
     */
    private static final class Parse {
        private final InternalMetricAlert alert;
        private final String text;
        /**
         * Index of the next unread character in text; every helper skips whitespace and then moves
         * it forward.
         */
        private int pos;

        Parse(InternalMetricAlert alert) {
            this.alert = alert;
            this.text = alert.getSpecification();
        }

        /**
         * Clauses must come in exactly this order. For example "... disable_until value < 5 where
         * value > 10" parses disable_until, then leaves "where ..." unread, and the end check
         * rejects it.
         */
        MetricAlertModel model() throws ParserException {
            keyword("select");
            final String metric = word("metric name");
            String server = null;
            if (optionalKeyword("from_server")) {
                server = word("server name");
            }
            keyword("into_topic");
            // word keeps a <scalar(...)> directive inside one token even though '(' and '<'
            // normally end a word, so path receives the whole path.
            final List<String> path = path(word("topic path"));
            final Map<String, String> properties = new LinkedHashMap<>();
            if (optionalKeyword("with_properties")) {
                properties(properties);
            }
            Predicate<Metrics.MetricSample> where = null;
            if (optionalKeyword("where")) {
                where = condition();
            }
            Predicate<Metrics.MetricSample> disableUntil = null;
            if (optionalKeyword("disable_until")) {
                disableUntil = condition();
            }
            // Trailing text, such as a second where clause, is rejected rather than ignored.
            skipSpace();
            if (pos < text.length()) {
                throw error("Unexpected '" + text.substring(pos) + "'");
            }
            // Properties keep their written order; a repeated property name keeps its last value.
            return new MetricAlertModel(
                alert,
                NEXT_ID.incrementAndGet(),
                metric,
                server,
                path,
                new TopicSpecificationImpl(properties, TopicType.JSON),
                where,
                disableUntil);
        }

        /**
         * Returns literal, pointer, literal, and so on, always of odd size, starting and ending
         * with literal text that may be empty. For "a/<scalar(/dimensions/job)>/b" the parts are
         * "a/", "/dimensions/job", "/b". MetricAlertModel relies on this shape: size 1 means a
         * static path, and each pointer at index i has literal text at i + 1.
         */
        private List<String> path(String path) throws ParserException {
            final List<String> parts = new ArrayList<>();
            int start = 0;
            int open;
            while ((open = path.indexOf("<scalar(", start)) >= 0) {
                final int close = path.indexOf(")>", open);
                // The 8 skips "<scalar(". A missing ")>" yields an empty pointer, which fails the
                // '/' check, so start is never set from close = -1.
                final String pointer = close < 0 ? "" : path.substring(open + 8, close);
                if (!pointer.startsWith("/")) {
                    throw error("Invalid path directive in '" + path + "'");
                }
                parts.add(path.substring(start, open));
                parts.add(pointer);
                start = close + 2;
            }
            parts.add(path.substring(start));
            return parts;
        }

        /**
         * At least one property is needed: "{}" and a trailing comma both fail because word then
         * finds no property name. Values must be quoted.
         */
        private void properties(Map<String, String> properties) throws ParserException {
            expect('{');
            do {
                final String name = word("property name");
                expect(':');
                properties.put(name, quoted());
            } while (optional(','));
            expect('}');
        }

        /**
         * Chains left to right, so "a or b and c" means a or (b and c).
         */
        private Predicate<Metrics.MetricSample> condition() throws ParserException {
            Predicate<Metrics.MetricSample> result = conjunction();
            while (optionalKeyword("or")) {
                result = result.or(conjunction());
            }
            return result;
        }

        private Predicate<Metrics.MetricSample> conjunction() throws ParserException {
            Predicate<Metrics.MetricSample> result = factor();
            while (optionalKeyword("and")) {
                result = result.and(factor());
            }
            return result;
        }

        /**
         * not takes a single factor: "not value > 1 and value < 5" means (not value > 1) and value
         * < 5. Parentheses recurse back to the full condition.
         */
        private Predicate<Metrics.MetricSample> factor() throws ParserException {
            if (optionalKeyword("not")) {
                return factor().negate();
            }
            if (optional('(')) {
                final Predicate<Metrics.MetricSample> inner = condition();
                expect(')');
                return inner;
            }
            return comparison();
        }

        private Predicate<Metrics.MetricSample> comparison() throws ParserException {
            // word stops at operator characters, so "value>=10" needs no spaces.
            final String operand = word("value or dimensions.LABEL");
            final String operator = operator();
            skipSpace();
            // Peeks after the whitespace to decide whether the literal is quoted or a bare word.
            final boolean quotedLiteral = pos < text.length() && (text.charAt(pos) == '\'' || text.charAt(pos) == '"');
            final String literal = quotedLiteral ? quoted() : word("literal");
            // The operand is matched case-sensitively, unlike keywords. The literal is parsed once
            // here, and a quoted '10' is accepted too. For "value > 10" and a sample of 12.5,
            // Double.compare gives 1, so the predicate is true.
            if ("value".equals(operand)) {
                final double number;
                try {
                    number = Double.parseDouble(literal);
                }
                catch (NumberFormatException e) {
                    throw error("The value must be compared with a number, not '" + literal + "'");
                }
                return sample -> compare(Double.compare(sample.getValue(), number), operator);
            }
            // A bare "dimensions." has no label and falls through to the unknown-operand error.
            if (operand.startsWith("dimensions.") && operand.length() > "dimensions.".length()) {
                final String label = operand.substring("dimensions.".length());
                return sample -> {
                    // Only the first label of that name is used. A missing label or a null value
                    // makes the comparison false for every operator, != included, although an
                    // enclosing not turns that into true.
                    final int i = sample.getLabelNames().indexOf(label);
                    if (i < 0) {
                        return false;
                    }
                    final String labelValue = sample.getLabelValues().get(i);
                    return labelValue != null && compare(compareText(labelValue, literal), operator);
                };
            }
            throw error("Unknown operand '" + operand + "'");
        }

        /**
         * Numbers compare numerically only when both sides parse, so "10" > "9". Otherwise
         * String.compareTo compares them as text, and "10" < "9".
         */
        private static int compareText(String value, String literal) {
            try {
                return Double.compare(Double.parseDouble(value), Double.parseDouble(literal));
            }
            catch (NumberFormatException e) {
                return value.compareTo(literal);
            }
        }

        private static boolean compare(int comparison, String operator) {
            switch (operator) {
            case "=":
                return comparison == 0;
            case "!=":
                return comparison != 0;
            case ">":
                return comparison > 0;
            case ">=":
                return comparison >= 0;
            case "<":
                return comparison < 0;
            // operator only returns these six strings, so the default case is "<=".
            default:
                return comparison <= 0;
            }
        }

        private String operator() throws ParserException {
            skipSpace();
            // Two-character operators are tried first so that ">=" is not read as ">" followed by
            // a stray "=".
            for (String operator : new String[] {"!=", ">=", "<=", "=", ">", "<"}) {
                if (text.startsWith(operator, pos)) {
                    pos += operator.length();
                    return operator;
                }
            }
            throw error("Expected a comparison operator");
        }

        /**
         * There are no escapes: the string ends at the next matching quote, so the other quote
         * character may appear inside, and '' gives an empty string.
         */
        private String quoted() throws ParserException {
            skipSpace();
            if (pos >= text.length() || (text.charAt(pos) != '\'' && text.charAt(pos) != '"')) {
                throw error("Expected a quoted string");
            }
            final char quote = text.charAt(pos);
            final int end = text.indexOf(quote, pos + 1);
            if (end < 0) {
                throw error("Unterminated string");
            }
            final String result = text.substring(pos + 1, end);
            pos = end + 1;
            return result;
        }

        /**
         * A word runs to whitespace or one of the punctuation characters. A <scalar( directive is
         * taken whole up to ")>", or to the end of the text if unclosed, so that path can report a
         * bad directive. The second alternative is needed because '<' is itself punctuation.
         */
        private String word(String what) throws ParserException {
            skipSpace();
            final int start = pos;
            while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) &&
                "{}(),:=!<>".indexOf(text.charAt(pos)) < 0 ||
                pos < text.length() && text.startsWith("<scalar(", pos)) {
                if (text.startsWith("<scalar(", pos)) {
                    final int close = text.indexOf(")>", pos);
                    pos = close < 0 ? text.length() : close + 2;
                }
                else {
                    pos++;
                }
            }
            if (pos == start) {
                throw error("Expected " + what);
            }
            return text.substring(start, pos);
        }

        private void keyword(String keyword) throws ParserException {
            if (!optionalKeyword(keyword)) {
                throw error("Expected '" + keyword + "'");
            }
        }

        /**
         * Matches case-insensitively and only at a word boundary, so "and" does not consume the
         * start of "android". On a miss, only the whitespace is consumed.
         */
        private boolean optionalKeyword(String keyword) {
            skipSpace();
            final int end = pos + keyword.length();
            if (text.regionMatches(true, pos, keyword, 0, keyword.length()) &&
                (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)) && text.charAt(end) != '_')) {
                pos = end;
                return true;
            }
            return false;
        }

        private void expect(char c) throws ParserException {
            if (!optional(c)) {
                throw error("Expected '" + c + "'");
            }
        }

        private boolean optional(char c) {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Returns rather than throws so that callers write "throw error(...)". The position is the
         * 0-based index reached when the error was found.
         */
        private ParserException error(String message) {
            final ParserErrors errors = new ParserErrors();
            errors.add(message + " at position " + pos);
            return new ParserException("Invalid metric alert '" + alert.getName() + "'", errors);
        }
    }
}
