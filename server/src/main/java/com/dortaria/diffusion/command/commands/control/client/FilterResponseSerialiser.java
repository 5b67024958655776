/*
 * Encodes and decodes one session's reply to a filtered message. It writes the conversation the
 * reply belongs to and the responding session, then a boolean that selects between a messaging
 * response and an error reason. write takes the branch from whether getResponse is null, and
 * readUnchecked calls the matching public constructor. The error is flattened to its code and
 * description and rebuilt as a new ErrorReason on read.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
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
 * The wire encoding of {@link FilterResponse}: the conversation, the session, then either the
 * response or the error's code and description.
 */
@Immutable
@CommandSerialiser(spec = "filter-response", valueType = FilterResponse.class)
public final class FilterResponseSerialiser extends AbstractSerialiser<FilterResponse> {

    /**
     * The three delegates appear on the wire in this order: conversation, session, then the
     * response when there is one.
     */
    private final ConversationIdSerialiser conversationIdSerialiser;
    private final SessionIdSerialiser sessionIdSerialiser;
    private final MessagingResponseSerialiser responseSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the serialiser of the conversation
     * @param sessionIdSerialiser the serialiser of the session
     * @param responseSerialiser the serialiser of the response
     */
    public FilterResponseSerialiser(
        ConversationIdSerialiser conversationIdSerialiser,
        SessionIdSerialiser sessionIdSerialiser,
        MessagingResponseSerialiser responseSerialiser) {
        this.conversationIdSerialiser = conversationIdSerialiser;
        this.sessionIdSerialiser = sessionIdSerialiser;
        this.responseSerialiser = responseSerialiser;
    }

    @Override
    public void write(OutputStream out, FilterResponse value) throws IOException {
        conversationIdSerialiser.write(out, value.getConversationId());
        sessionIdSerialiser.write(out, value.getSessionId());
        final MessagingResponse response = value.getResponse();
        // True selects the response body; on false the error reason is dereferenced, so each value
        // must carry either a response or an error reason.
        EncodedDataCodec.writeBoolean(out, response != null);
        if (response != null) {
            responseSerialiser.write(out, response);
        }
        else {
            EncodedDataCodec.writeInt32(out, value.getErrorReason().getReasonCode());
            EncodedDataCodec.writeString(out, value.getErrorReason().getDescription());
        }
    }

    @Override
    protected FilterResponse readUnchecked(InputStream in) throws IOException {
        final ConversationId conversationId = conversationIdSerialiser.read(in);
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        if (EncodedDataCodec.readBoolean(in)) {
            return new FilterResponse(conversationId, sessionId, responseSerialiser.read(in));
        }
        // The code is read before the description, matching the order in which write emits them.
        final int code = EncodedDataCodec.readInt32(in);
        return new FilterResponse(conversationId, sessionId, new ErrorReason(code, EncodedDataCodec.readString(in)));
    }
}
