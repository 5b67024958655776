/*
 * Handles a session's request to send a message to a message path. It passes the client and the
 * request unchanged to the sendToPath method of the MessagingServices supplied at construction and
 * returns that stage as is.
 */
package com.dortaria.diffusion.messaging;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.receiver.Service;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A service to send messages to a message path, delegating to
 * {@link MessagingServices}.
 */
@Immutable
public final class MessagingSendService
        implements Service<MessagingSendRequest, MessagingResponse, ClientSession> {

    private final MessagingServices delegate;

    /**
     * Constructor.
     *
     * @param messagingServiceDelegate a messaging service.
     */
    public MessagingSendService(MessagingServices messagingServiceDelegate) {
        delegate = messagingServiceDelegate;
    }

    @Override
    public CompletionStage<MessagingResponse> onRequest(
            ClientSession client,
            MessagingSendRequest messagingSendRequest) {

        return delegate.sendToPath(client, messagingSendRequest);
    }

    @Override
    public String toString() {
        // Reports only the simple class name and no delegate state.
        return getClass().getSimpleName();
    }
}
