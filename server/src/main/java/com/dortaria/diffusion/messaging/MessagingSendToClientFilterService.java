/*
 * Handles a request to message every session that matches a filter. It hands the requesting client
 * and the request straight to the delegate's sendToFilter and returns that stage unchanged, which
 * completes with either a match count or parser errors.
 */
package com.dortaria.diffusion.messaging;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.receiver.Service;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the command to send a message to all clients matching a
 * filter.
 */
@Immutable
public final class MessagingSendToClientFilterService
        implements Service<MessagingClientFilterSendRequest, CountOrParserErrors, InternalClient> {

    private final MessagingServices delegate;

    /**
     * Constructor
     *
     * @param messagingServiceDelegate
     *            the messaging services delegate.
     */
    public MessagingSendToClientFilterService(MessagingServices messagingServiceDelegate) {
        delegate = messagingServiceDelegate;
    }

    @Override
    public CompletionStage<CountOrParserErrors> onRequest(InternalClient session,
            MessagingClientFilterSendRequest request) {

        return delegate.sendToFilter(session, request);
    }

    @Override
    public String toString() {
        // Reports only the simple class name, so log lines name the service without exposing the
        // delegate.
        return getClass().getSimpleName();
    }
}
