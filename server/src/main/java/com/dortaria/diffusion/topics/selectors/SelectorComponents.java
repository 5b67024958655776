package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;

import net.jcip.annotations.Immutable;

/**
 * The parsed parts of a topic selector expression that is not a selector set: its type, the path or pattern, the
 * descendant qualifier and the path prefix below which every selected path lies.
 */
@Immutable
public final class SelectorComponents {

    private final TopicSelector.Type theType;
    private final DescendantQualifier theQualifier;
    private final String thePathPrefix;
    private final String theExpression;

    /**
     * Constructor.
     *
     * @param type the selector type
     * @param remainder the path or pattern, without the type character and qualifier suffix
     * @param qualifier the descendant qualifier
     * @param pathPrefix the path prefix
     */
    SelectorComponents(
        TopicSelector.Type type,
        String remainder,
        DescendantQualifier qualifier,
        String pathPrefix) {
        theType = type;
        theQualifier = qualifier;
        thePathPrefix = pathPrefix;
        theExpression = AbstractTopicSelectorParserImpl.typeCharacter(type) + remainder + qualifier.getSuffix();
    }

    /**
     * @return the selector type
     */
    public TopicSelector.Type getType() {
        return theType;
    }

    /**
     * @return the descendant qualifier
     */
    public DescendantQualifier getDescendantQualifier() {
        return theQualifier;
    }

    /**
     * @return the path prefix
     */
    public String getPathPrefix() {
        return thePathPrefix;
    }

    /**
     * @return the canonical expression
     */
    public String getExpression() {
        return theExpression;
    }
}
