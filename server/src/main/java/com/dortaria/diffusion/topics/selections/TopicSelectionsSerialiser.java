/*
 * Encodes TopicSelections as a list of selection events, each written as the selector's expression
 * string followed by a boolean flag, and decodes that list back into TopicSelections. Reading
 * needs the injected parser to turn each expression string back into a selector, while writing
 * needs no state and so uses a static method. The read and write field order must stay in step for
 * a round trip to work.
 */
package com.dortaria.diffusion.topics.selections;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Serialiser for {@link TopicSelections}.
 *
 */
public final class TopicSelectionsSerialiser extends AbstractSerialiser<TopicSelections> {
    private final ServerTopicSelectorParser topicSelectorParser;

    /**
     * Create new topic selector set serialiser.
     * @param topicSelectorParser For parsing of selectors from read strings
     */
    public TopicSelectionsSerialiser(ServerTopicSelectorParser topicSelectorParser) {
        this.topicSelectorParser = topicSelectorParser;
    }


    @Override
    protected TopicSelections readUnchecked(InputStream in) throws IOException {
        // Each element is decoded by readSelection in stream order, and the whole list is handed
        // to TopicSelections.create.
        List<TopicSelectionEvent> selections = EncodedDataCodec.readList(in, this::readSelection);
        return TopicSelections.create(selections);
    }

    @Override
    public void write(OutputStream out, TopicSelections value) throws IOException {
        // The selections are first expanded into events, so the stream carries one expression and
        // type flag per event.
        List<TopicSelectionEvent> selections = value.asTopicSelectionEvents();
        EncodedDataCodec.writeCollection(out, TopicSelectionsSerialiser::writeSelection, selections);
    }

    private TopicSelectionEvent readSelection(InputStream in) throws IOException {
        // The expression is read first, then the flag, which is the same order writeSelection
        // uses; swapping either side would misread every following element.
        InternalTopicSelector selector = topicSelectorParser.parse(EncodedDataCodec.readString(in));
        // True means REMOVE and false means ADD, mirroring writeSelection.
        TopicSelectionType type = EncodedDataCodec.readBoolean(in) ? TopicSelectionType.REMOVE
            : TopicSelectionType.ADD;
        return new TopicSelectionEvent(selector, type);
    }

    private static void writeSelection(OutputStream out,
            TopicSelectionEvent selection) throws IOException {
        // Only the selector's expression text is written, so any selector state beyond what the
        // parser rebuilds from that text is not carried across.
        EncodedDataCodec.writeString(out, selection.getSelector().getExpression());
        EncodedDataCodec.writeBoolean(out, selection.getSelectionType() == TopicSelectionType.REMOVE);
    }
}
