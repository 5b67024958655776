package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.topics.tree.ServerTopicPathUtilities;

import java.util.Collection;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A topic selector that selects the union of the paths selected by its component selectors. Expression form:
 * {@code #selector////selector...}.
 *
 * @param <T> the type of the component selectors
 */
@Immutable
public class SelectorSet<T extends TopicSelector> implements TopicSelector {

    /**
     * The separator between the components in a selector set expression.
     */
    public static final String COMPONENT_SEPARATOR = "////";

    private final List<T> theSelectors;
    private final String thePathPrefix;
    private final String theExpression;
    private final Type theType;

    /**
     * Constructor.
     *
     * @param selectors the component selectors
     * @param uniquePathPrefixes the path prefixes of the components, sorted, without any that lie below another
     * @param remainder the expression without the type character
     * @param type the selector type
     */
    SelectorSet(Collection<T> selectors, String[] uniquePathPrefixes, String remainder, Type type) {
        theSelectors = List.copyOf(selectors);
        thePathPrefix = commonPrefix(uniquePathPrefixes);
        theExpression = AbstractTopicSelectorParserImpl.typeCharacter(type) + remainder;
        theType = type;
    }

    /**
     * The longest path of whole parts that every prefix starts with.
     */
    private static String commonPrefix(String[] prefixes) {
        if (prefixes.length == 0) {
            return "";
        }
        String result = prefixes[0];
        for (String prefix : prefixes) {
            while (!startsWithPath(prefix, result)) {
                final int i = result.lastIndexOf('/');
                result = i < 0 ? "" : result.substring(0, i);
            }
        }
        return result;
    }

    /**
     * Whether a path is equal to or lies below a prefix. Every path lies below the empty prefix.
     *
     * @param topicPath the path
     * @param prefix the prefix
     * @return {@code true} if the path starts with the prefix as whole parts
     */
    static boolean startsWithPath(String topicPath, String prefix) {
        return prefix.isEmpty() || ServerTopicPathUtilities.isEqualToOrParentOf(prefix, topicPath);
    }

    /**
     * @return the component selectors
     */
    public final List<T> getComponentSelectors() {
        return theSelectors;
    }

    @Override
    public final Type getType() {
        return theType;
    }

    @Override
    public final String getExpression() {
        return theExpression;
    }

    @Override
    public final String getPathPrefix() {
        return thePathPrefix;
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof SelectorSet && theExpression.equals(((SelectorSet<?>) obj).theExpression);
    }

    @Override
    public final int hashCode() {
        return theExpression.hashCode();
    }

    @Override
    public final String toString() {
        return theExpression;
    }
}
