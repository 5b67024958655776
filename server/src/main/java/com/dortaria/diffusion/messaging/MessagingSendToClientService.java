/*
 * Handles a request to send a message to one targeted session. It passes the sender and the
 * request unchanged to the delegate's sendToSession and returns its stage, so the delegate handles
 * the permission check, recipient lookup and timeout.
 */
package com.dortaria.diffusion.messaging;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.receiver.Service;

import java.util.concurrent.CompletionStage;

/**
 * Implementation of the command to send a message to a targeted client.
 */
public final class MessagingSendToClientService implements Service<MessagingClientSendRequest, MessagingResponse, ClientSession> {

    private final MessagingServices delegate;

    /**
     * Constructor
     *
     * @param messagingServiceDelegate the messaging services delegate.
     */
    public MessagingSendToClientService(final MessagingServices messagingServiceDelegate) {
        this.delegate = messagingServiceDelegate;
    }

    @Override
    public CompletionStage<MessagingResponse> onRequest(
            ClientSession session,
            MessagingClientSendRequest request) {

        return delegate.sendToSession(session, request);
    }

    @Override
    public String toString() {
        // Reports only the simple class name and no delegate state.
        return getClass().getSimpleName();
    }
}
