/*
 * Encodes a queue event notice as an optional conversation id, the event as one byte, the session
 * id, and the conflation flag of the queue policy. The conversation id is the context injected
 * into the request, and it may be absent, so a boolean written first says whether it follows.
 * Reading mirrors write field by field and sets the decoded context on the new request. The
 * context stays null when the flag was false.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy;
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

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link QueueEventRequest}.
 */
@Immutable
@CommandSerialiser(spec = "queue-event-request", valueType = QueueEventRequest.class)
public final class QueueEventRequestSerialiser extends AbstractSerialiser<QueueEventRequest> {

    private final SessionIdSerialiser sessionIdSerialiser;
    private final ConversationIdSerialiser conversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the serialiser it delegates to
     * @param conversationIdSerialiser the serialiser it delegates to
     */
    public QueueEventRequestSerialiser(SessionIdSerialiser sessionIdSerialiser, ConversationIdSerialiser conversationIdSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
        this.conversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, QueueEventRequest value) throws IOException {
        // The presence flag tells the reader whether a conversation id follows. Without it, an
        // absent context could not be told apart from the next field.
        EncodedDataCodec.writeBoolean(out, value.getContext() != null);
        if (value.getContext() != null) {
            conversationIdSerialiser.write(out, value.getContext());
        }
        // The event is sent as its ordinal, so UPPER_THRESHOLD_CROSSED is 0 and
        // LOWER_THRESHOLD_CROSSED is 1. Reordering the enum changes what each byte means.
        EncodedDataCodec.writeByte(out, (byte) value.getQueueEvent().ordinal());
        sessionIdSerialiser.write(out, value.getSessionId());
        // Only the policy's conflated flag is sent, so the policy must be a MessageQueuePolicyImpl
        // for this cast to succeed.
        EncodedDataCodec.writeBoolean(out, ((MessageQueuePolicyImpl) value.getPolicy()).isConflated());
    }

    @Override
    protected QueueEventRequest readUnchecked(InputStream in) throws IOException {
        final ConversationId context = EncodedDataCodec.readBoolean(in) ? conversationIdSerialiser.read(in) : null;
        // The byte indexes QueueEvent.values(), so a byte of 1 gives LOWER_THRESHOLD_CROSSED. A
        // byte with no matching constant throws ArrayIndexOutOfBoundsException.
        final QueueEvent queueEvent = QueueEvent.values()[EncodedDataCodec.readByte(in)];
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        // The policy is rebuilt from the conflated flag alone.
        final MessageQueuePolicy policy = MessageQueuePolicyImpl.of(EncodedDataCodec.readBoolean(in));
        final QueueEventRequest result = new QueueEventRequest(queueEvent, sessionId, policy);
        // The context is set after construction because the constructor takes none. A null context
        // leaves the request without one.
        result.setContext(context);
        return result;
    }
}
