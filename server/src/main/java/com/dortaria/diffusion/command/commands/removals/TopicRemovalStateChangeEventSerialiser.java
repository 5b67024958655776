/*
 * Converts a topic removal state change event to bytes and back: the topic id as a 32-bit int,
 * then the satisfied flag as a boolean.
 */
package com.dortaria.diffusion.command.commands.removals;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link TopicRemovalStateChangeEvent}.
 */
@Immutable
@CommandSerialiser(spec = "topic-removal-state-change-event", valueType = TopicRemovalStateChangeEvent.class)
public final class TopicRemovalStateChangeEventSerialiser extends AbstractSerialiser<TopicRemovalStateChangeEvent> {

    @Override
    public void write(OutputStream out, TopicRemovalStateChangeEvent value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getTopicId());
        EncodedDataCodec.writeBoolean(out, value.isSatisfied());
    }

    @Override
    protected TopicRemovalStateChangeEvent readUnchecked(InputStream in) throws IOException {
        // Fields are read in the order write puts them. Swapping these two reads would read the
        // boolean's byte as part of the id.
        final int topicId = EncodedDataCodec.readInt32(in);
        final boolean satisfied = EncodedDataCodec.readBoolean(in);
        return new TopicRemovalStateChangeEvent(topicId, satisfied);
    }
}
