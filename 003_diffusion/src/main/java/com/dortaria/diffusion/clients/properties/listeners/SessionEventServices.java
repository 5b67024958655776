package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Service for managing client session event listeners.
 */
public interface SessionEventServices {

    /**
     * Register a session event listener with the Diffusion server,
     * based on the parameters provided in the request.
     *
     * @param client - the client that is registering the listener
     * @param request - the registration request
     * @param callback - callback to record exceptions during registration.
     */
    void registerListener(
            InternalClient client,
            SessionEventListenerRegistrationRequest request,
            CommandService.ServiceCallback<ErrorReportList> callback);

    /**
     * Deregister a previously registered session event listener.
     * @param sessionId - the session ID of the client that registered the listener
     * @param cid - the ID of the listener
     */
    void deregisterListener(InternalSessionId sessionId, ConversationId cid);

    /**
     * @return the executor used to service this service.
     */
    ScheduledExecutorService getExecutor();

}
