/*
 * Converts a TopicDescendantEvent to and from bytes: the conversation id through the injected
 * ConversationIdSerialiser, the path as an encoded string, and the notification type as one byte
 * holding its enum ordinal. Reading takes the same three fields in the same order and builds a new
 * event.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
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
 * The wire encoding of {@link TopicDescendantEvent}.
 */
@Immutable
@CommandSerialiser(spec = "topic-descendant-event", valueType = TopicDescendantEvent.class)
public final class TopicDescendantEventSerialiser extends AbstractSerialiser<TopicDescendantEvent> {

    /**
     * Supplied at construction and used for the conversation id on both paths.
     */
    private final ConversationIdSerialiser conversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the serialiser it delegates to
     */
    public TopicDescendantEventSerialiser(ConversationIdSerialiser conversationIdSerialiser) {
        this.conversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicDescendantEvent value) throws IOException {
        conversationIdSerialiser.write(out, value.getConversationId());
        EncodedDataCodec.writeString(out, value.getPath());
        // The byte is the ordinal, which ties the wire form to the declaration order of the
        // NotificationType constants.
        EncodedDataCodec.writeByte(out, (byte) value.getType().ordinal());
    }

    @Override
    protected TopicDescendantEvent readUnchecked(InputStream in) throws IOException {
        final ConversationId conversationId = conversationIdSerialiser.read(in);
        final String path = EncodedDataCodec.readString(in);
        // Looks up the type by indexing values() with the byte: a byte of 0 decodes to the first
        // declared constant.
        final TopicNotifications.TopicNotificationListener.NotificationType type = TopicNotifications.TopicNotificationListener.NotificationType.values()[EncodedDataCodec.readByte(in)];
        return new TopicDescendantEvent(conversationId, path, type);
    }
}
