package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.service.wiring.ServiceWiringFactory;
import com.dortaria.diffusion.command.sender.ConversationServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;

import net.jcip.annotations.Immutable;

/**
 * Gives each client session the wiring through which the server calls the services of the
 * client: a request is sent as a service message in a new conversation of the session, and the
 * client's response or error ends the conversation, and the conversations still open when the
 * session closes are discarded.
 */
@Immutable
public final class ServiceWiringFactoryImpl implements ServiceWiringFactory {

    private final SerialisationContext serialisers;

    /**
     * Constructor.
     *
     * @param serialisers the serialisers
     * @param clientSessions told of closed sessions
     */
    public ServiceWiringFactoryImpl(SerialisationContext serialisers, ClientSessions clientSessions) {
        this.serialisers = serialisers;
        clientSessions.addCloseListener((InternalClient session) -> session.getServiceWiring().getConversations().discardAll(null));
    }

    /**
     * Creates the wiring of a session, which must be an {@link InternalClient}, the sessions that
     * have a connection to send requests down.
     */
    @Override
    public ServiceWiring createServiceWiring(ClientSession session) {
        final InternalClient client = (InternalClient) session;
        final ConversationSet conversations = new ConversationSet();
        final ServiceLocator locator = new ConversationServiceLocator(
            serialisers,
            conversations,
            client,
            () -> client.getConnectionType().getClientType(),
            () -> client.getProtocolVersion().asByte(),
            client);
        return new ServiceWiring() {
            @Override
            public ServiceLocator getServiceLocator() {
                return locator;
            }

            @Override
            public ConversationSet getConversations() {
                return conversations;
            }
        };
    }
}
