package com.dortaria.diffusion.client.topics;

/**
 * Selects topics by their paths, as described by an expression.
 */
public interface TopicSelector {

    /**
     * @return the kind of selector
     */
    Type getType();

    /**
     * @return the expression
     */
    String getExpression();

    /**
     * @return the longest path that every selected topic's path begins with
     */
    String getPathPrefix();

    /**
     * Kinds of selectors.
     */
    enum Type {
        /** Selects one path, and optionally its descendants. */
        PATH,
        /** Matches each part of a path against a pattern. */
        SPLIT_PATH_PATTERN,
        /** Matches the whole path against a pattern. */
        FULL_PATH_PATTERN,
        /** Selects what any of several selectors selects. */
        SELECTOR_SET
    }
}
