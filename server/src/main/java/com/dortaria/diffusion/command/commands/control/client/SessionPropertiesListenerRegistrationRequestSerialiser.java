/*
 * Encodes a listener registration request as its conversation id, then a presence flag and, only
 * when the flag is true, the requested property names. The conversation id is written by the
 * serialiser passed to the constructor. readUnchecked consumes the fields in exactly the order
 * write produces them, so the two methods must change together.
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
 * The wire encoding of {@link SessionPropertiesListenerRegistrationRequest}.
 */
@Immutable
@CommandSerialiser(spec = "session-properties-listener-registration-request", valueType = SessionPropertiesListenerRegistrationRequest.class)
public final class SessionPropertiesListenerRegistrationRequestSerialiser extends AbstractSerialiser<SessionPropertiesListenerRegistrationRequest> {

    private final ConversationIdSerialiser conversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the serialiser it delegates to
     */
    public SessionPropertiesListenerRegistrationRequestSerialiser(ConversationIdSerialiser conversationIdSerialiser) {
        this.conversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, SessionPropertiesListenerRegistrationRequest value) throws IOException {
        conversationIdSerialiser.write(out, value.getConversationId());
        // The flag lets a null set cross the wire and come back as null, which a list of names
        // alone could not express. An empty set is still written with a true flag.
        EncodedDataCodec.writeBoolean(out, value.getRequestedProperties() != null);
        if (value.getRequestedProperties() != null) {
            EncodedDataCodec.writeStrings(out, value.getRequestedProperties());
        }
    }

    @Override
    protected SessionPropertiesListenerRegistrationRequest readUnchecked(InputStream in) throws IOException {
        final ConversationId conversationId = conversationIdSerialiser.read(in);
        // A true flag yields a new HashSet built from the strings read, so the result is never
        // null in that case and repeated names collapse to one.
        final Set<String> requestedProperties = EncodedDataCodec.readBoolean(in) ? new HashSet<>(EncodedDataCodec.readStrings(in)) : null;
        return new SessionPropertiesListenerRegistrationRequest(conversationId, requestedProperties);
    }
}
