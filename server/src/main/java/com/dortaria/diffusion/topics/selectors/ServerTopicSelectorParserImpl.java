/*
 * Supplies the server-side selector classes for each selector kind through the protected factory
 * methods that the shared parser base class calls after splitting an expression into components.
 * It also builds a selector set directly from selectors that are already parsed. The set's
 * expression comes from joining the component expressions with the set separator, so nothing has
 * to be parsed again.
 */
package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link ServerTopicSelectorParser}.
 */
@ThreadSafe
public final class ServerTopicSelectorParserImpl
    extends AbstractTopicSelectorParserImpl<InternalTopicSelector>
    implements ServerTopicSelectorParser {

    @Override
    public InternalTopicSelector serverSelectorSet(Collection<? extends InternalTopicSelector> selectors) {
        // Copying once fixes the iteration order, so the component list and the joined expression
        // name the selectors in the same order; for components ">a" and "?b" the remainder is
        // ">a////?b".
        final List<InternalTopicSelector> list = new ArrayList<>(selectors);
        return newSelectorSet(
            list,
            list.stream().map(TopicSelector::getExpression).collect(Collectors.joining(SelectorSet.COMPONENT_SEPARATOR)));
    }

    @Override
    protected InternalTopicSelector newPathSelector(SelectorComponents components) {
        return new ServerPathSelector(components);
    }

    @Override
    protected InternalTopicSelector newSplitPathPatternSelector(
        StringPredicate[] predicates,
        String[] literals,
        SelectorComponents components) {
        return new ServerSplitPathPatternSelector(predicates, literals, components);
    }

    @Override
    protected InternalTopicSelector newFullPathPatternSelector(
        Pattern selectsTreePattern,
        Pattern selectsPattern,
        SelectorComponents components) {
        return new ServerFullPathPatternSelector(selectsTreePattern, selectsPattern, components);
    }

    @Override
    protected InternalTopicSelector newSelectorSet(List<InternalTopicSelector> selectors, String remainder) {
        return new ServerSelectorSet(selectors, remainder, TopicSelector.Type.SELECTOR_SET);
    }
}
