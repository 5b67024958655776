package com.dortaria.diffusion.topics.selectors;

import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * A topic selector that matches whole paths against a regular expression. Expression form: {@code *pattern} with
 * optional qualifier suffix.
 */
@Immutable
public class FullPathPatternSelector extends AbstractTopicSelector {

    private final Pattern theSelectsPattern;

    /**
     * Constructor.
     *
     * @param selectsTreePattern the pattern that a matching node's path matches
     * @param selectsPattern the pattern that a selected path matches, taking account of the descendant qualifier
     * @param components the parsed components
     */
    FullPathPatternSelector(
        @SuppressWarnings("unused") Pattern selectsTreePattern,
        Pattern selectsPattern,
        SelectorComponents components) {
        super(components);
        theSelectsPattern = selectsPattern;
    }

    @Override
    final boolean matches(String topicPath) {
        return theSelectsPattern.matcher(topicPath).matches();
    }
}
