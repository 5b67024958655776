package com.dortaria.diffusion.v4.adapters;

import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.message.ServiceMessage;

/**
 * Handles the service messages that sessions of one type send.
 *
 * @param <S> the session type
 */
public interface ServiceMessageHandler<S> {

    /**
     * Handles a service message: runs a request and sends its response or error, or passes a
     * response or error to the conversation that waits for it.
     *
     * @param session the session that sent the message
     * @param sender sends messages back to the session
     * @param message the message
     * @throws ParseMessageException if a request cannot be read
     */
    void handleServiceMessage(S session, Sender sender, ServiceMessage message) throws ParseMessageException;
}
