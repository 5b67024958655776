/*
 * Encodes a topic notification selection request as its conversation id followed by its selector
 * string, and decodes it back in the same order. The id is handed to the injected conversation id
 * serialiser, while the string goes through the shared codec. Reading takes the two fields in the
 * order they were written and builds a new request from them.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link TopicNotificationSelection}.
 */
@Immutable
@CommandSerialiser(spec = "topic-notification-selection", valueType = TopicNotificationSelection.class)
public final class TopicNotificationSelectionSerialiser extends AbstractSerialiser<TopicNotificationSelection> {

    /**
     * Used by both write and readUnchecked, and set once in the constructor.
     */
    private final ConversationIdSerialiser conversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the serialiser it delegates to
     */
    public TopicNotificationSelectionSerialiser(ConversationIdSerialiser conversationIdSerialiser) {
        this.conversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicNotificationSelection value) throws IOException {
        conversationIdSerialiser.write(out, value.getConversationId());
        EncodedDataCodec.writeString(out, value.getSelectorExpression());
    }

    @Override
    protected TopicNotificationSelection readUnchecked(InputStream in) throws IOException {
        // The id must be read before the selector, as it was written first; reading the string
        // first would start inside the id's bytes.
        final ConversationId conversationId = conversationIdSerialiser.read(in);
        final String selectorExpression = EncodedDataCodec.readString(in);
        return new TopicNotificationSelection(conversationId, selectorExpression);
    }
}
