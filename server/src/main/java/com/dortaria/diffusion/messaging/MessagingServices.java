package com.dortaria.diffusion.messaging;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;

import java.util.concurrent.CompletionStage;

/**
 * Services defined for messaging.
 *
 * <ul>
 * <li>{@link MessagingServices#sendToPath(com.dortaria.diffusion.clients.ClientSession, com.dortaria.diffusion.command.commands.send.MessagingSendRequest)} -
 * to send a message via a specified message path</li>
 * <li>{@link MessagingServices#sendToSession(com.dortaria.diffusion.clients.ClientSession, com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest)} -
 * to send a message to the given client</li>
 * <li>{@link MessagingServices#sendToFilter(com.dortaria.diffusion.clients.InternalClient, com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest)} -
 * to send a message to all clients matching the given filter</li>
 * </ul>
 */
public interface MessagingServices {

    /**
     * Handles a client request send. The client request is sent to a
     * handler registered for the specified message path.
     *
     * @param client
     *              The client sending the message. This is used to find
     *              properties associated with the handler.
     * @param messagingSendRequest
     *              The Request to a message handler.
     */
    CompletionStage<MessagingResponse> sendToPath(
            ClientSession client,
            MessagingSendRequest messagingSendRequest);

    /**
     * Forward a send to a session. This is used by the client to request that
     * the server sends it to another session.
     *
     * The appropriate call back on the specified session will be called.
     *
     * @param session
     *              The Client sending the request to another session.
     * @param request
     *              The Request to send a message to another session.
     */
    CompletionStage<MessagingResponse> sendToSession(
            ClientSession session,
            MessagingClientSendRequest request);

    /**
     * Forward the send to sessions matching a filter.
     *
     * @param session
     *              The Session sending the messages. This is the session
     *              that will be hit with any callbacks.
     * @param request
     *              The Request to send a message to the matching sessions.
     */
    CompletionStage<CountOrParserErrors> sendToFilter(
            InternalClient session,
            MessagingClientFilterSendRequest request);

}
