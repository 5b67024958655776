package com.dortaria.diffusion.topics.selections;

import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A selector with its selection type, as reported to clients.
 */
@Immutable
public final class InternalTopicSelection {

    private final InternalTopicSelector theSelector;
    private final TopicSelection.Type theSelectionType;

    /**
     * Constructor.
     *
     * @param selector the selector
     * @param selectionType whether the selector selects or deselects topics
     */
    public InternalTopicSelection(InternalTopicSelector selector, TopicSelection.Type selectionType) {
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
     * @return whether the selector selects or deselects topics
     */
    public TopicSelection.Type getSelectionType() {
        return theSelectionType;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof InternalTopicSelection)) {
            return false;
        }
        final InternalTopicSelection other = (InternalTopicSelection) obj;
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
