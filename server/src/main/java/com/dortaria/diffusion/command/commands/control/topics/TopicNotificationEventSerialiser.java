/*
 * Converts a TopicNotificationEvent to and from bytes: the conversation id, the path, the
 * notification type as an ordinal byte, then a flag telling whether a topic specification follows
 * and, when it does, the specification itself. The conversation id and the specification go
 * through the two serialisers injected at construction, and readUnchecked consumes the fields in
 * the same order write emits them.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link TopicNotificationEvent}.
 */
@Immutable
@CommandSerialiser(spec = "topic-notification-event", valueType = TopicNotificationEvent.class)
public final class TopicNotificationEventSerialiser extends AbstractSerialiser<TopicNotificationEvent> {

    /**
     * Encodes the conversation id, which is the first field in both directions.
     */
    private final ConversationIdSerialiser conversationIdSerialiser;
    /**
     * Encodes the optional specification, and is called only when the presence flag is true.
     */
    private final Protocol14TopicSpecificationSerialiser protocol14TopicSpecificationSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the serialiser it delegates to
     * @param protocol14TopicSpecificationSerialiser the serialiser it delegates to
     */
    public TopicNotificationEventSerialiser(ConversationIdSerialiser conversationIdSerialiser, Protocol14TopicSpecificationSerialiser protocol14TopicSpecificationSerialiser) {
        this.conversationIdSerialiser = conversationIdSerialiser;
        this.protocol14TopicSpecificationSerialiser = protocol14TopicSpecificationSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicNotificationEvent value) throws IOException {
        conversationIdSerialiser.write(out, value.getConversationId());
        EncodedDataCodec.writeString(out, value.getPath());
        // Ordinal byte, so the decoded type depends on NotificationType keeping its constants in
        // the same order.
        EncodedDataCodec.writeByte(out, (byte) value.getType().ordinal());
        // The specification may be null, so a boolean flag precedes it; an event without one
        // encodes as the three earlier fields plus a false flag.
        EncodedDataCodec.writeBoolean(out, value.getSpecification() != null);
        if (value.getSpecification() != null) {
            protocol14TopicSpecificationSerialiser.write(out, value.getSpecification());
        }
    }

    @Override
    protected TopicNotificationEvent readUnchecked(InputStream in) throws IOException {
        final ConversationId conversationId = conversationIdSerialiser.read(in);
        final String path = EncodedDataCodec.readString(in);
        final TopicNotifications.TopicNotificationListener.NotificationType type = TopicNotifications.TopicNotificationListener.NotificationType.values()[EncodedDataCodec.readByte(in)];
        // A false flag means no specification bytes follow, and the event is rebuilt with a null
        // specification.
        final TopicSpecification specification = EncodedDataCodec.readBoolean(in) ? protocol14TopicSpecificationSerialiser.read(in) : null;
        return new TopicNotificationEvent(conversationId, path, type, specification);
    }
}
