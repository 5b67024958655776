/*
 * Converts a topic removal state request to bytes and back. The only field is the topic id,
 * written and read as a 32-bit int.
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
 * The wire encoding of {@link TopicRemovalStateRequest}.
 */
@Immutable
@CommandSerialiser(spec = "topic-removal-state-request", valueType = TopicRemovalStateRequest.class)
public final class TopicRemovalStateRequestSerialiser extends AbstractSerialiser<TopicRemovalStateRequest> {

    @Override
    public void write(OutputStream out, TopicRemovalStateRequest value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getTopicId());
    }

    @Override
    protected TopicRemovalStateRequest readUnchecked(InputStream in) throws IOException {
        // Nothing else is on the stream for this value, so after this read the stream is
        // positioned at whatever follows.
        final int topicId = EncodedDataCodec.readInt32(in);
        return new TopicRemovalStateRequest(topicId);
    }
}
