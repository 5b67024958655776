/*
 * Converts a MissingTopicRequest to and from bytes. The encoding is a flag saying whether a
 * conversation id context is present, the context itself when it is, and then the selector,
 * session properties and server names. The context is not a constructor argument, so readUnchecked
 * builds the request first and then injects the decoded context through setContext.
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
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link MissingTopicRequest}.
 */
@Immutable
@CommandSerialiser(spec = "missing-topic-request", valueType = MissingTopicRequest.class)
public final class MissingTopicRequestSerialiser extends AbstractSerialiser<MissingTopicRequest> {

    private final ConversationIdSerialiser conversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the serialiser it delegates to
     */
    public MissingTopicRequestSerialiser(ConversationIdSerialiser conversationIdSerialiser) {
        this.conversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, MissingTopicRequest value) throws IOException {
        // The presence flag comes first, so a request whose context was never set still encodes,
        // with no id bytes following a false flag.
        EncodedDataCodec.writeBoolean(out, value.getContext() != null);
        if (value.getContext() != null) {
            conversationIdSerialiser.write(out, value.getContext());
        }
        EncodedDataCodec.writeString(out, value.getSelector());
        EncodedDataCodec.writeStringMap(out, value.getSessionProperties());
        EncodedDataCodec.writeStrings(out, value.getServerNames());
    }

    @Override
    protected MissingTopicRequest readUnchecked(InputStream in) throws IOException {
        // A false flag means no id bytes follow, and the context stays null, mirroring write.
        final ConversationId context = EncodedDataCodec.readBoolean(in) ? conversationIdSerialiser.read(in) : null;
        final String selector = EncodedDataCodec.readString(in);
        final Map<String, String> sessionProperties = EncodedDataCodec.readStringMap(in);
        final List<String> serverNames = EncodedDataCodec.readStrings(in);
        final MissingTopicRequest result = new MissingTopicRequest(selector, sessionProperties, serverNames);
        // Restores the context that write recorded, including null; without this call the decoded
        // request would report no context even when one was sent.
        result.setContext(context);
        return result;
    }
}
