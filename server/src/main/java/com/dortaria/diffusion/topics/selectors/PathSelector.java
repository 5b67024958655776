package com.dortaria.diffusion.topics.selectors;

import net.jcip.annotations.Immutable;

/**
 * A topic selector that selects a single path, and according to its descendant qualifier the path's descendants.
 * Expression form: {@code >path}, {@code >path/} or {@code >path//}.
 * A split-path pattern whose parts are all literal is parsed as one, keeping its own type and expression.
 */
@Immutable
public class PathSelector extends AbstractTopicSelector {

    /**
     * Constructor.
     *
     * @param components the parsed components; the path prefix is the path
     */
    PathSelector(SelectorComponents components) {
        super(components);
    }

    /**
     * @return the path
     */
    public final String getPath() {
        return getPathPrefix();
    }

    @Override
    final boolean matches(String topicPath) {
        return qualifierAllows(topicPath.length() != getPath().length());
    }
}
