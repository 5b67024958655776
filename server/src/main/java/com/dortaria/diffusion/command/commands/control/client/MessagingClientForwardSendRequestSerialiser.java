/*
 * Encodes and decodes a session's request that is forwarded to a registered message handler. The
 * optional conversation context comes first, behind a boolean flag, followed by the session id,
 * path, data type, request bytes and the session's property map. The context is not a constructor
 * argument but a volatile field injected afterwards, so readUnchecked builds the request first and
 * then calls setContext.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequestSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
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
 * The wire encoding of {@link MessagingClientForwardSendRequest}.
 */
@Immutable
@CommandSerialiser(spec = "messaging-client-forward-send-request", valueType = MessagingClientForwardSendRequest.class)
public final class MessagingClientForwardSendRequestSerialiser extends AbstractSerialiser<MessagingClientForwardSendRequest> {

    /**
     * Writes and reads the id of the session that sent the request.
     */
    private final SessionIdSerialiser sessionIdSerialiser;
    /**
     * Writes and reads the context, and only when the request has one.
     */
    private final ConversationIdSerialiser conversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the serialiser it delegates to
     * @param conversationIdSerialiser the serialiser it delegates to
     */
    public MessagingClientForwardSendRequestSerialiser(SessionIdSerialiser sessionIdSerialiser, ConversationIdSerialiser conversationIdSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
        this.conversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, MessagingClientForwardSendRequest value) throws IOException {
        // The flag records whether a context was injected; a request that never received
        // setContext writes false and no conversation id.
        EncodedDataCodec.writeBoolean(out, value.getContext() != null);
        if (value.getContext() != null) {
            conversationIdSerialiser.write(out, value.getContext());
        }
        sessionIdSerialiser.write(out, value.getSessionId());
        EncodedDataCodec.writeString(out, value.getPath());
        MessagingSendRequestSerialiser.writeDataType(out, value.getDataType());
        // As with the filtered send, the bytes are copied out with toByteArray here and rewrapped
        // with IBytes.toIBytes on read.
        EncodedDataCodec.writeByteArray(out, value.getRequest().toByteArray());
        EncodedDataCodec.writeStringMap(out, value.getProperties());
    }

    @Override
    protected MessagingClientForwardSendRequest readUnchecked(InputStream in) throws IOException {
        // A false flag yields a null context, so a request that had no context still reports none
        // from getContext after decoding.
        final ConversationId context = EncodedDataCodec.readBoolean(in) ? conversationIdSerialiser.read(in) : null;
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        final String path = EncodedDataCodec.readString(in);
        final DataType<?> dataType = MessagingSendRequestSerialiser.readDataType(in);
        final IBytes request = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        final Map<String, String> properties = EncodedDataCodec.readStringMap(in);
        final MessagingClientForwardSendRequest result = new MessagingClientForwardSendRequest(sessionId, path, dataType, request, properties);
        // setContext runs even when context is null, which leaves the field at its default of
        // null.
        result.setContext(context);
        return result;
    }
}
