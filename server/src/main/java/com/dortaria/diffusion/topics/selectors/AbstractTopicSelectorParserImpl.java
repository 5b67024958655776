package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.jcip.annotations.ThreadSafe;

/**
 * Parses topic selector expressions. Subclasses create the selector objects.
 * <p>
 * The first character of an expression gives the selector type: {@code >} path, {@code ?} split-path pattern,
 * {@code *} full-path pattern and {@code #} selector set. An expression with none of these is a path. A path or
 * pattern may end with the descendant qualifier {@code /} (descendants only) or {@code //} (match and descendants).
 * The components of a selector set are separated by {@code ////}.
 *
 * @param <S> the type of selector created
 */
@ThreadSafe
public abstract class AbstractTopicSelectorParserImpl<S extends TopicSelector> {

    private static final String REGEX_CHARACTERS = ".[]{}()*+?^$|\\";

    /**
     * Tests a region of a string, one part of a topic path.
     */
    @FunctionalInterface
    public interface StringPredicate {

        /**
         * Test the part of a string from {@code start} (inclusive) to {@code end} (exclusive).
         *
         * @param s the string
         * @param start the start of the part
         * @param end the end of the part
         * @return whether the part satisfies the predicate
         */
        boolean test(String s, int start, int end);
    }

    /**
     * Parse an expression.
     *
     * @param expression the expression
     * @return the selector
     * @throws IllegalArgumentException if the expression is not valid
     */
    public final S parse(String expression) {
        if (expression == null || expression.isEmpty()) {
            throw new IllegalArgumentException("Empty topic selector expression");
        }
        final String body = expression.substring(1);
        switch (expression.charAt(0)) {
        case '>':
            return parsePath(body);
        case '?':
            return parseSplitPathPattern(body);
        case '*':
            return parseFullPathPattern(body);
        case '#':
            return parseSelectorSet(body);
        default:
            return parsePath(expression);
        }
    }

    /**
     * The character that starts an expression of a type.
     *
     * @param type the selector type
     * @return the type character
     */
    static char typeCharacter(TopicSelector.Type type) {
        switch (type) {
        case PATH:
            return '>';
        case SPLIT_PATH_PATTERN:
            return '?';
        case FULL_PATH_PATTERN:
            return '*';
        default:
            return '#';
        }
    }

    /**
     * Create a path selector that selects exactly one path.
     *
     * @param path the path
     * @return the selector
     */
    public final S topicPathToSelector(String path) {
        final String canonical = TopicPathUtilities.canonicalisePath(path);
        return newPathSelector(
            new SelectorComponents(TopicSelector.Type.PATH, canonical, DescendantQualifier.MATCH, canonical));
    }

    private S parsePath(String body) {
        final DescendantQualifier qualifier = DescendantQualifier.fromExpression(body);
        final String path = TopicPathUtilities.canonicalisePath(withoutSuffix(body, qualifier));
        return newPathSelector(new SelectorComponents(TopicSelector.Type.PATH, path, qualifier, path));
    }

    private S parseSplitPathPattern(String body) {
        final DescendantQualifier qualifier = DescendantQualifier.fromExpression(body);
        final String pattern = TopicPathUtilities.canonicalisePath(withoutSuffix(body, qualifier));
        if (pattern.isEmpty()) {
            throw new IllegalArgumentException("Empty split-path pattern in topic selector ?" + body);
        }
        final String[] parts = pattern.split("/");

        // The leading literal parts form the prefix.
        int prefixParts = 0;
        while (prefixParts < parts.length && isLiteral(parts[prefixParts])) {
            prefixParts++;
        }
        if (prefixParts == parts.length) {
            // All parts are literal, so the pattern selects what the path selects, and the path is the prefix.
            return newPathSelector(
                new SelectorComponents(TopicSelector.Type.SPLIT_PATH_PATTERN, pattern, qualifier, pattern));
        }
        final String prefix = String.join("/", Arrays.asList(parts).subList(0, prefixParts));

        final int n = parts.length - prefixParts;
        final StringPredicate[] predicates = new StringPredicate[n];
        final String[] literals = new String[n];
        for (int i = 0; i < n; i++) {
            final String part = parts[prefixParts + i];
            if (isLiteral(part)) {
                literals[i] = '/' + part;
                predicates[i] = (s, start, end) -> end - start == part.length() &&
                    s.regionMatches(start, part, 0, part.length());
            }
            else {
                final Pattern partPattern = Pattern.compile(part);
                predicates[i] = (s, start, end) -> partPattern.matcher(s).region(start, end).matches();
            }
        }

        return newSplitPathPatternSelector(
            predicates,
            literals,
            new SelectorComponents(TopicSelector.Type.SPLIT_PATH_PATTERN, pattern, qualifier, prefix));
    }

    private S parseFullPathPattern(String body) {
        final DescendantQualifier qualifier = DescendantQualifier.fromExpression(body);
        final String regex = withoutSuffix(body, qualifier);
        if (regex.isEmpty()) {
            throw new IllegalArgumentException("Empty full-path pattern in topic selector *" + body);
        }
        final Pattern treePattern = Pattern.compile(regex);
        final Pattern selectsPattern;
        switch (qualifier) {
        case DESCENDANTS_OF_MATCH:
            selectsPattern = Pattern.compile("(?:" + regex + ")/.+");
            break;
        case MATCH_AND_DESCENDANTS:
            selectsPattern = Pattern.compile("(?:" + regex + ")(?:/.+)?");
            break;
        default:
            selectsPattern = treePattern;
        }
        return newFullPathPatternSelector(
            treePattern,
            selectsPattern,
            new SelectorComponents(TopicSelector.Type.FULL_PATH_PATTERN, regex, qualifier, literalPrefix(regex)));
    }

    private S parseSelectorSet(String body) {
        final List<S> selectors = new ArrayList<>();
        final List<String> expressions = new ArrayList<>();
        // A component may end with a qualifier, so the separator is the last four of a run of slashes.
        for (String component : body.split(SelectorSet.COMPONENT_SEPARATOR + "(?=[^/])")) {
            if (!component.isEmpty()) {
                final S selector = parse(component);
                selectors.add(selector);
                expressions.add(selector.getExpression());
            }
        }
        if (selectors.isEmpty()) {
            throw new IllegalArgumentException("Empty selector set #" + body);
        }
        return newSelectorSet(selectors, String.join(SelectorSet.COMPONENT_SEPARATOR, expressions));
    }

    /**
     * The path of whole parts that every match of a regular expression starts with: the literal characters before the
     * first special character, cut at the last separator. A literal character followed by a quantifier is optional,
     * so it is not counted. An expression with alternatives has no prefix.
     */
    private static String literalPrefix(String regex) {
        if (regex.indexOf('|') >= 0) {
            return "";
        }
        int end = 0;
        while (end < regex.length() && REGEX_CHARACTERS.indexOf(regex.charAt(end)) < 0) {
            end++;
        }
        if (end < regex.length() && "?*{".indexOf(regex.charAt(end)) >= 0 && end > 0) {
            end--;
        }
        final int separator = regex.lastIndexOf('/', end - 1);
        return separator <= 0 ? "" : TopicPathUtilities.canonicalisePath(regex.substring(0, separator));
    }

    private static boolean isLiteral(String part) {
        for (int i = 0; i < part.length(); i++) {
            if (REGEX_CHARACTERS.indexOf(part.charAt(i)) >= 0) {
                return false;
            }
        }
        return true;
    }

    private static String withoutSuffix(String body, DescendantQualifier qualifier) {
        return body.substring(0, body.length() - qualifier.getSuffix().length());
    }

    /**
     * @param components the components
     * @return a path selector
     */
    protected abstract S newPathSelector(SelectorComponents components);

    /**
     * @param predicates a predicate for each part after the prefix
     * @param literals for each part after the prefix, the separator and part if it is literal, or {@code null}
     * @param components the components
     * @return a split-path pattern selector
     */
    protected abstract S newSplitPathPatternSelector(
        StringPredicate[] predicates,
        String[] literals,
        SelectorComponents components);

    /**
     * @param selectsTreePattern the pattern matching node paths
     * @param selectsPattern the pattern matching selected paths
     * @param components the components
     * @return a full-path pattern selector
     */
    protected abstract S newFullPathPatternSelector(
        Pattern selectsTreePattern,
        Pattern selectsPattern,
        SelectorComponents components);

    /**
     * @param selectors the component selectors
     * @param remainder the canonical expression without the type character
     * @return a selector set
     */
    protected abstract S newSelectorSet(List<S> selectors, String remainder);
}
