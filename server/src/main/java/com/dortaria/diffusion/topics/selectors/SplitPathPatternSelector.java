package com.dortaria.diffusion.topics.selectors;

import net.jcip.annotations.Immutable;

/**
 * A topic selector that matches each part of a path against its own pattern. Expression form:
 * {@code ?part/part/...} with optional qualifier suffix.
 * <p>
 * The leading literal parts form the path prefix; the predicates and literals cover the parts after it.
 */
@Immutable
public class SplitPathPatternSelector extends AbstractTopicSelector {

    private final AbstractTopicSelectorParserImpl.StringPredicate[] thePredicates;

    /**
     * Constructor.
     *
     * @param predicates a predicate for each part after the prefix
     * @param literals for each part after the prefix, the part preceded by a separator if it is a literal, or
     *        {@code null}
     * @param components the parsed components
     */
    SplitPathPatternSelector(
        AbstractTopicSelectorParserImpl.StringPredicate[] predicates,
        @SuppressWarnings("unused") String[] literals,
        SelectorComponents components) {
        super(components);
        thePredicates = predicates;
    }

    /**
     * @return a predicate for each part after the prefix
     */
    final AbstractTopicSelectorParserImpl.StringPredicate[] predicates() {
        return thePredicates;
    }

    @Override
    final boolean matches(String topicPath) {
        final String prefix = getPathPrefix();
        int start = prefix.isEmpty() ? 0 : prefix.length() + 1;
        final int length = topicPath.length();
        for (AbstractTopicSelectorParserImpl.StringPredicate predicate : thePredicates) {
            if (start > length) {
                return false;
            }
            int end = topicPath.indexOf('/', start);
            if (end < 0) {
                end = length;
            }
            if (!predicate.test(topicPath, start, end)) {
                return false;
            }
            start = end + 1;
        }
        return qualifierAllows(start <= length);
    }
}
