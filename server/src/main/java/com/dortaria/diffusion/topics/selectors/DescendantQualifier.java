package com.dortaria.diffusion.topics.selectors;

/**
 * Which of the nodes at and below a matching path a topic selector selects. Expressed by the suffix of the selector
 * expression: none, "/" or "//".
 */
public enum DescendantQualifier {

    /** Only the matching path. */
    MATCH(""),

    /** The descendants of the matching path but not the path itself (suffix "/"). */
    DESCENDANTS_OF_MATCH("/"),

    /** The matching path and its descendants (suffix "//"). */
    MATCH_AND_DESCENDANTS("//");

    private final String theSuffix;

    DescendantQualifier(String suffix) {
        theSuffix = suffix;
    }

    /**
     * @return the suffix that expresses this qualifier in a selector expression
     */
    public String getSuffix() {
        return theSuffix;
    }

    /**
     * @return whether the matching node itself is selected
     */
    public boolean includesMatch() {
        return this != DESCENDANTS_OF_MATCH;
    }

    /**
     * @return whether the descendants of the matching node are selected
     */
    public boolean includesDescendants() {
        return this != MATCH;
    }

    /**
     * Find the qualifier expressed by the end of an expression.
     *
     * @param expression the expression
     * @return the qualifier
     */
    static DescendantQualifier fromExpression(String expression) {
        if (expression.endsWith("//")) {
            return MATCH_AND_DESCENDANTS;
        }
        return expression.endsWith("/") ? DESCENDANTS_OF_MATCH : MATCH;
    }
}
