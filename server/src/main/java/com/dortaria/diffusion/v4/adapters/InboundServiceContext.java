package com.dortaria.diffusion.v4.adapters;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;

import java.io.IOException;
import java.util.concurrent.CompletionStage;

/**
 * What a {@link ServiceAdapter} needs to know of the sessions of one type, and how it hands
 * their requests to services.
 *
 * @param <S> the session type
 */
public interface InboundServiceContext<S> {

    /**
     * @param session the session
     * @return the session's protocol version
     */
    ProtocolVersion getProtocolVersion(S session);

    /**
     * @param session the session
     * @return the conversations that wait for the session's responses
     */
    ConversationSet getConversations(S session);

    /**
     * @param session the session
     * @return the session's client type
     */
    ClientType getClientType(S session);

    /**
     * Reads a request and hands it to a service.
     *
     * @param serviceId the service ID
     * @param service the service
     * @param session the session that sent the request
     * @param input the encoded request
     * @param requestSerialiser reads the request
     * @param <C> the request type
     * @param <R> the response type
     * @return a stage that completes with the response, or with a {@code SerialisedResponse}
     *         that holds it encoded
     * @throws IOException if the request cannot be read
     */
    <C, R> CompletionStage<?> onRequest(
        int serviceId,
        Service<C, R, ? super S> service,
        S session,
        IBytesInputStream input,
        ReadSerialiser<C> requestSerialiser) throws IOException;

    /**
     * Called when a response has been sent. Does nothing unless the context counts responses.
     *
     * @param serviceId the service ID
     */
    default void onResponse(int serviceId) {
        // Nothing to count.
    }

    /**
     * Called when an error has been sent. Does nothing unless the context counts errors.
     *
     * @param serviceId the service ID
     */
    default void onError(int serviceId) {
        // Nothing to count.
    }
}
