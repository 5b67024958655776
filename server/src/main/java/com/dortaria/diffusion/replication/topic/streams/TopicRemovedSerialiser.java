/*
 * Encodes a topic-removed notice as its topic id alone, in the codec's 32-bit integer form, and
 * rebuilds the notice from that one value.
 */
package com.dortaria.diffusion.replication.topic.streams;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicRemoved}.
 */
@Immutable
public final class TopicRemovedSerialiser extends AbstractSerialiser<TopicRemoved> {

    /**
     * Holds no state, so one instance can serve any number of streams.
     */
    @Override
    public void write(OutputStream out, TopicRemoved value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getTopicId());
    }

    @Override
    protected TopicRemoved readUnchecked(InputStream in) throws IOException {
        return new TopicRemoved(EncodedDataCodec.readInt32(in));
    }
}
