package com.dortaria.diffusion.replication.hazelcast.serialisers;

import com.dortaria.diffusion.hazelcast.serialisers.TopicSelectionEventSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.replication.hazelcast.sessions.ApplySelectionEvent;
import com.dortaria.diffusion.topics.selections.TopicSelectionEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ApplySelectionEvent}.
 */
@Immutable
public final class ApplySelectionEventSerialiser
    extends AbstractSerialiser<ApplySelectionEvent> {

    private final TopicSelectionEventSerialiser eventSerialiser;

    /**
     * Constructor.
     *
     * @param eventSerialiser event serialiser
     */
    public ApplySelectionEventSerialiser(
        TopicSelectionEventSerialiser eventSerialiser
    ) {
        this.eventSerialiser = eventSerialiser;
    }

    /**
     * The wire form is exactly the wrapped event's form, with nothing added, so this read must
     * stay the mirror of write below.
     */
    @Override
    protected ApplySelectionEvent readUnchecked(InputStream in) throws IOException {
        final TopicSelectionEvent event = eventSerialiser.read(in);
        return new ApplySelectionEvent(event);
    }

    @Override
    public void write(OutputStream out, ApplySelectionEvent value) throws IOException {
        // Only the selection event is written. Anything else later added to ApplySelectionEvent
        // will not survive serialisation unless it is written here and read back in readUnchecked.
        eventSerialiser.write(out, value.getEvent());
    }
}
