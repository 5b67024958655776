/*
 * Converts a topic removal cluster state request to bytes and back. The topic path is its only
 * field and is written and read as one string.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link TopicRemovalClusterStateRequest}.
 */
@Immutable
@CommandSerialiser(spec = "topic-removal-cluster-state-request", valueType = TopicRemovalClusterStateRequest.class)
public final class TopicRemovalClusterStateRequestSerialiser extends AbstractSerialiser<TopicRemovalClusterStateRequest> {

    @Override
    public void write(OutputStream out, TopicRemovalClusterStateRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getTopicPath());
    }

    @Override
    protected TopicRemovalClusterStateRequest readUnchecked(InputStream in) throws IOException {
        // The path is read with the same string codec that write used, so the two sides agree on
        // its encoding.
        final String topicPath = EncodedDataCodec.readString(in);
        return new TopicRemovalClusterStateRequest(topicPath);
    }
}
