/*
 * Converts an AuthenticatorRequest to and from bytes, handing credentials and conversation ids to
 * the two given serialisers. The stream holds a presence flag, the conversation id only when the
 * flag is true, then principal, credentials, session properties and proposed properties, in that
 * order.
 */
package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link AuthenticatorRequest}.
 */
@Immutable
@CommandSerialiser(spec = "authenticator-request", valueType = AuthenticatorRequest.class)
public final class AuthenticatorRequestSerialiser extends AbstractSerialiser<AuthenticatorRequest> {

    /**
     * Both delegates are set once in the constructor and shared by every call.
     */
    private final CredentialsSerialiser credentialsSerialiser;
    private final ConversationIdSerialiser conversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param credentialsSerialiser the serialiser it delegates to
     * @param conversationIdSerialiser the serialiser it delegates to
     */
    public AuthenticatorRequestSerialiser(CredentialsSerialiser credentialsSerialiser, ConversationIdSerialiser conversationIdSerialiser) {
        this.credentialsSerialiser = credentialsSerialiser;
        this.conversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, AuthenticatorRequest value) throws IOException {
        // The flag comes first so the reader knows whether a conversation id follows; a request
        // with no injected context writes false and goes straight to the principal.
        EncodedDataCodec.writeBoolean(out, value.getContext() != null);
        if (value.getContext() != null) {
            conversationIdSerialiser.write(out, value.getContext());
        }
        EncodedDataCodec.writeString(out, value.getPrincipal());
        credentialsSerialiser.write(out, value.getCredentials());
        EncodedDataCodec.writeStringMap(out, value.getSessionProperties());
        EncodedDataCodec.writeStringMap(out, value.getProposedProperties());
    }

    @Override
    protected AuthenticatorRequest readUnchecked(InputStream in) throws IOException {
        // Reads a conversation id only when the flag is true, otherwise the context stays null.
        final ConversationId context = EncodedDataCodec.readBoolean(in) ? conversationIdSerialiser.read(in) : null;
        final String principal = EncodedDataCodec.readString(in);
        final Credentials credentials = credentialsSerialiser.read(in);
        final Map<String, String> sessionProperties = EncodedDataCodec.readStringMap(in);
        final Map<String, String> proposedProperties = EncodedDataCodec.readStringMap(in);
        final AuthenticatorRequest result = new AuthenticatorRequest(principal, credentials, sessionProperties, proposedProperties);
        // The context is injected after construction because the request takes it only through
        // setContext; when the flag was false this sets null.
        result.setContext(context);
        return result;
    }
}
