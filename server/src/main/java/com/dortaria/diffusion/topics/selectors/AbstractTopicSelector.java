package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;

import net.jcip.annotations.Immutable;

/**
 * Common behaviour of the topic selectors that are not selector sets. Two selectors are equal if they have the same
 * canonical expression.
 */
@Immutable
abstract class AbstractTopicSelector implements TopicSelector {

    private final SelectorComponents theComponents;

    AbstractTopicSelector(SelectorComponents components) {
        theComponents = components;
    }

    @Override
    public final Type getType() {
        return theComponents.getType();
    }

    @Override
    public final String getExpression() {
        return theComponents.getExpression();
    }

    @Override
    public final String getPathPrefix() {
        return theComponents.getPathPrefix();
    }

    /**
     * @return the descendant qualifier
     */
    public final DescendantQualifier getDescendantQualifier() {
        return theComponents.getDescendantQualifier();
    }

    /**
     * Whether a path is the path prefix or lies below it. Only such paths can be selected.
     *
     * @param topicPath the topic path
     * @return {@code true} if the path may be selected
     */
    public final boolean sharesPrefixWithPath(String topicPath) {
        return SelectorSet.startsWithPath(topicPath, getPathPrefix());
    }

    /**
     * Whether the selector selects a path.
     *
     * @param topicPath the topic path
     * @return {@code true} if the path is selected
     */
    public final boolean confirmSelects(String topicPath) {
        return sharesPrefixWithPath(topicPath) && matches(topicPath);
    }

    /**
     * Whether a path that lies at or below the prefix is selected.
     *
     * @param topicPath the topic path
     * @return {@code true} if the path is selected
     */
    abstract boolean matches(String topicPath);

    /**
     * Whether the number of parts that follow the matched parts is allowed by the descendant qualifier.
     *
     * @param extraParts {@code true} if the path has parts after the matched parts
     * @return {@code true} if allowed
     */
    final boolean qualifierAllows(boolean extraParts) {
        return extraParts ? getDescendantQualifier().includesDescendants() : getDescendantQualifier().includesMatch();
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof AbstractTopicSelector &&
            getExpression().equals(((AbstractTopicSelector) obj).getExpression());
    }

    @Override
    public final int hashCode() {
        return getExpression().hashCode();
    }

    @Override
    public final String toString() {
        return getExpression();
    }
}
