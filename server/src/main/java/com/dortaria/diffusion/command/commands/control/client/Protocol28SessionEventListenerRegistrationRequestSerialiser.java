/*
 * Encodes a request to register a session event listener as five fields in a fixed order: the
 * cluster-aware flag, the session filter, the requested property names, the session start time as
 * a 64-bit integer, and finally the conversation id. Reading takes them back in the same order and
 * builds a new request from them. Write and read must stay in step, because no field is tagged.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link SessionEventListenerRegistrationRequest} from protocol 28.
 */
@Immutable
@CommandSerialiser(spec = "session-event-listener-registration-request", valueType = SessionEventListenerRegistrationRequest.class)
public final class Protocol28SessionEventListenerRegistrationRequestSerialiser extends AbstractSerialiser<SessionEventListenerRegistrationRequest> {

    /**
     * Writes and reads the conversation id that ends the request.
     */
    private final ConversationIdSerialiser conversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the serialiser it delegates to
     */
    public Protocol28SessionEventListenerRegistrationRequestSerialiser(ConversationIdSerialiser conversationIdSerialiser) {
        this.conversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, SessionEventListenerRegistrationRequest value) throws IOException {
        EncodedDataCodec.writeBoolean(out, value.isClusterAware());
        EncodedDataCodec.writeString(out, value.getSessionFilter());
        // The set of property names is written as a string collection, and the set's iteration
        // order decides their order on the wire.
        EncodedDataCodec.writeStrings(out, value.getRequestedProperties());
        EncodedDataCodec.writeInt64(out, value.getSessionStartTime());
        conversationIdSerialiser.write(out, value.getConversationID());
    }

    @Override
    protected SessionEventListenerRegistrationRequest readUnchecked(InputStream in) throws IOException {
        final boolean clusterAware = EncodedDataCodec.readBoolean(in);
        final String sessionFilter = EncodedDataCodec.readString(in);
        // The names are copied into a HashSet so the request holds a set again. A name sent twice
        // appears only once, and the order in which the names were read is not kept.
        final Set<String> requestedProperties = new HashSet<>(EncodedDataCodec.readStrings(in));
        // Read as a long to match the 64-bit value that write emits, so start times keep their
        // full range.
        final long sessionStartTime = EncodedDataCodec.readInt64(in);
        final ConversationId conversationID = conversationIdSerialiser.read(in);
        return new SessionEventListenerRegistrationRequest(clusterAware, sessionFilter, requestedProperties, sessionStartTime, conversationID);
    }
}
