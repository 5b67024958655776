package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link SessionPropertiesEvent}: the listener's conversation, then the
 * event (see {@link #writeEvent}).
 */
@Immutable
@CommandSerialiser(spec = "session-properties-event", valueType = SessionPropertiesEvent.class)
public final class SessionPropertiesEventSerialiser extends AbstractSerialiser<SessionPropertiesEvent> {

    private static final SessionPropertiesEvent.Type[] TYPES = SessionPropertiesEvent.Type.values();
    private static final ClientControl.SessionPropertiesStream.EventType[] UPDATE_TYPES =
        ClientControl.SessionPropertiesStream.EventType.values();
    private static final ClientControl.CloseReason[] CLOSE_REASONS = ClientControl.CloseReason.values();

    private final ConversationIdSerialiser conversationIdSerialiser;
    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the serialiser of the conversation
     * @param sessionIdSerialiser the serialiser of the session
     */
    public SessionPropertiesEventSerialiser(
        ConversationIdSerialiser conversationIdSerialiser,
        SessionIdSerialiser sessionIdSerialiser) {
        this.conversationIdSerialiser = conversationIdSerialiser;
        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, SessionPropertiesEvent value) throws IOException {
        conversationIdSerialiser.write(out, value.getContext());
        writeEvent(out, value);
    }

    @Override
    protected SessionPropertiesEvent readUnchecked(InputStream in) throws IOException {
        final ConversationId context = conversationIdSerialiser.read(in);
        final SessionPropertiesEvent event = readEvent(in);
        event.setContext(context);
        return event;
    }

    /**
     * Writes an event without its context: the kind, the session, the kind of update or the
     * reason of the close, then the old and the new properties; an added property's old value is
     * an empty string.
     *
     * @param out the stream
     * @param event the event
     * @throws IOException if the stream fails
     */
    void writeEvent(OutputStream out, SessionPropertiesEvent event) throws IOException {
        EncodedDataCodec.writeByte(out, (byte) event.getType().ordinal());
        sessionIdSerialiser.write(out, event.sessionId());
        switch (event.getType()) {
        case UPDATE:
            EncodedDataCodec.writeByte(out, (byte) event.getUpdateType().ordinal());
            break;
        case CLOSE:
            EncodedDataCodec.writeByte(out, (byte) event.closeReason().ordinal());
            break;
        default:
            break;
        }
        // A property that an update added has no old value: its key is kept, with an empty string.
        EncodedDataCodec.writeMap(out, EncodedDataCodec::writeString,
            (o, v) -> EncodedDataCodec.writeString(o, v == null ? "" : v), event.getOldProperties());
        EncodedDataCodec.writeStringMap(out, event.getNewProperties());
    }

    /**
     * Reads an event written by {@link #writeEvent}.
     *
     * @param in the stream
     * @return the event
     * @throws IOException if the stream fails
     */
    SessionPropertiesEvent readEvent(InputStream in) throws IOException {
        final SessionPropertiesEvent.Type type = TYPES[EncodedDataCodec.readByte(in)];
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        final ClientControl.SessionPropertiesStream.EventType updateType =
            type == SessionPropertiesEvent.Type.UPDATE ? UPDATE_TYPES[EncodedDataCodec.readByte(in)] : null;
        final ClientControl.CloseReason closeReason =
            type == SessionPropertiesEvent.Type.CLOSE ? CLOSE_REASONS[EncodedDataCodec.readByte(in)] : null;
        final Map<String, String> oldProperties = EncodedDataCodec.readStringMap(in);
        final Map<String, String> newProperties = EncodedDataCodec.readStringMap(in);
        return new SessionPropertiesEvent(type, sessionId, updateType, closeReason, oldProperties, newProperties);
    }
}
