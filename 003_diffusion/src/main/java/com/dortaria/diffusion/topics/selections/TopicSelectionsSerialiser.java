/*
 * Writes TopicSelections to a stream as an ordered collection of selection events and reads them
 * back the same way, delegating each event to the supplied event serialiser.
 */
package com.dortaria.diffusion.topics.selections;

import com.dortaria.diffusion.hazelcast.serialisers.TopicSelectionEventSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A serialiser implementation for serialising a {@link TopicSelections}.
 */
public final class TopicSelectionsSerialiser
extends AbstractSerialiser<TopicSelections> {
    private final TopicSelectionEventSerialiser selectionSerialiser;

    /**
     * Constructor.
     *
     * @param selectionSerialiser the serialiser for individual {@link
     * TopicSelectionEvent}'s.
     */
    public TopicSelectionsSerialiser(TopicSelectionEventSerialiser selectionSerialiser) {
        this.selectionSerialiser = selectionSerialiser;
    }

    /** {@inheritDoc} */
    @Override
    protected TopicSelections readUnchecked(InputStream in) throws IOException {
        List<TopicSelectionEvent> selections =
            readList(
                in,
                selectionSerialiser);

        // create keeps the event order and marks each ADD event as a selection and any other type
        // as a deselection.
        return TopicSelections.create(selections);
    }

    /** {@inheritDoc} */
    @Override
    public void write(OutputStream out, TopicSelections value) throws IOException {
        // Events follow the selections' own order, each selection as ADD and each deselection as
        // REMOVE, which is what create expects on read.
        List<TopicSelectionEvent> selections = value.asTopicSelectionEvents();
        writeCollection(
            out,
            selectionSerialiser,
            selections);
    }
}
