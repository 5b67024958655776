/*
 * Converts a TopicSelectionRequest to and from bytes as two strings, the topic selector and then
 * the scope, with write and readUnchecked agreeing on that order.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link TopicSelectionRequest}.
 */
@Immutable
@CommandSerialiser(spec = "topic-selection-request", valueType = TopicSelectionRequest.class)
public final class TopicSelectionRequestSerialiser extends AbstractSerialiser<TopicSelectionRequest> {

    @Override
    public void write(OutputStream out, TopicSelectionRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getTopicSelector());
        // Both fields use one string encoding, so nothing on the wire marks which is which and
        // only their position tells the selector from the scope.
        EncodedDataCodec.writeString(out, value.getScope());
    }

    @Override
    protected TopicSelectionRequest readUnchecked(InputStream in) throws IOException {
        final String topicSelector = EncodedDataCodec.readString(in);
        // The second string becomes the scope, matching write; swapping the reads would silently
        // exchange the two values.
        final String scope = EncodedDataCodec.readString(in);
        return new TopicSelectionRequest(topicSelector, scope);
    }
}
