package com.dortaria.diffusion.topics.selections;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A selector added to or removed from the topic selections of a session.
 */
@Immutable
public final class TopicSelectionEvent {

    private final InternalTopicSelector theSelector;
    private final TopicSelectionType theSelectionType;

    /**
     * Constructor.
     *
     * @param selector the selector
     * @param selectionType whether the selector adds or removes topics
     */
    public TopicSelectionEvent(InternalTopicSelector selector, TopicSelectionType selectionType) {
        theSelector = selector;
        theSelectionType = selectionType;
    }

    /**
     * @return the selector
     */
    public InternalTopicSelector getSelector() {
        return theSelector;
    }

    /**
     * @return whether the selector adds or removes topics
     */
    public TopicSelectionType getSelectionType() {
        return theSelectionType;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TopicSelectionEvent)) {
            return false;
        }
        final TopicSelectionEvent other = (TopicSelectionEvent) obj;
        return theSelector.equals(other.theSelector) && theSelectionType == other.theSelectionType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theSelector, theSelectionType);
    }

    @Override
    public String toString() {
        return theSelectionType + " " + theSelector;
    }
}
