package com.dortaria.diffusion.topics.selectors;

import java.util.Collection;

/**
 * Parses topic selector expressions into server topic selectors.
 */
public interface ServerTopicSelectorParser {

    /**
     * Parse a topic selector expression.
     *
     * @param expression the expression
     * @return the selector
     * @throws IllegalArgumentException if the expression is not valid
     */
    InternalTopicSelector parse(String expression) throws IllegalArgumentException;

    /**
     * Create a selector that selects exactly one topic path.
     *
     * @param topicPath the topic path
     * @return the selector
     */
    InternalTopicSelector topicPathToSelector(String topicPath);

    /**
     * Create a selector set that selects the union of what the selectors select.
     *
     * @param selectors the component selectors
     * @return the selector set
     */
    InternalTopicSelector serverSelectorSet(Collection<? extends InternalTopicSelector> selectors);
}
