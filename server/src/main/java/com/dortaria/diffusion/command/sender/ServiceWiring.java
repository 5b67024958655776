package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.conversation.ConversationSet;

/**
 * What a session needs to call the services of its peer: the locator of the peer's services,
 * and the conversations that wait for their responses.
 */
public interface ServiceWiring {

    /**
     * @return the locator of the peer's services
     */
    ServiceLocator getServiceLocator();

    /**
     * @return the conversations of the session
     */
    ConversationSet getConversations();
}
