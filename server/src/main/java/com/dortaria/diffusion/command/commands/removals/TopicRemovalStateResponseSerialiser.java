/*
 * Converts a topic removal state response to bytes and back. The boolean comes first, then the
 * subscription count as a 32-bit int.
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
 * The wire encoding of {@link TopicRemovalStateResponse}: whether the condition is satisfied,
 * then the subscription count.
 */
@Immutable
@CommandSerialiser(spec = "topic-removal-state-response", valueType = TopicRemovalStateResponse.class)
public final class TopicRemovalStateResponseSerialiser extends AbstractSerialiser<TopicRemovalStateResponse> {

    @Override
    public void write(OutputStream out, TopicRemovalStateResponse value) throws IOException {
        EncodedDataCodec.writeBoolean(out, value.isSatisfied());
        EncodedDataCodec.writeInt32(out, value.getSubscriptionCount());
    }

    @Override
    protected TopicRemovalStateResponse readUnchecked(InputStream in) throws IOException {
        // Held in a local so the boolean is read before the count, matching write. The count is
        // then read as the constructor's second argument.
        final boolean satisfied = EncodedDataCodec.readBoolean(in);
        return new TopicRemovalStateResponse(satisfied, EncodedDataCodec.readInt32(in));
    }
}
