package com.dortaria.diffusion.clients.manager;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.token.SessionToken;

import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Holds a list of the clients in an instance.
 * All access must be thread safe.
 */
public interface ClientSessions {

    void addListener(ClientSessionsListener listener);

    void removeListener(ClientSessionsListener listener);

    /**
     * Close listeners receive both the closing client and the reason for the close.
     */
    void addCloseListener(BiConsumer<? super InternalClient, ClientControl.CloseReason> listener);

    /**
     * Adapter for listeners that ignore the close reason. The wrapping lambda is a new object on
     * each call, so a listener added this way cannot be passed to removeCloseListener.
     */
    default void addCloseListener(Consumer<? super InternalClient> listener) {
        addCloseListener((session, reason) -> listener.accept(session));
    }

    void removeCloseListener(BiConsumer<? super InternalClient, ClientControl.CloseReason> listener);

    /**
     * Returns the internal client associated with the given session id if available online, otherwise null.
     */
    InternalClient getInternalClient(SessionId sessionId);
    /**
     * Returns the client for the session id provided.
     */
    Client getClient(SessionId sessionId);

    /**
     * Returns internal client for the session token provided.
     */
    InternalClient getInternalClientByToken(SessionToken sessionToken);

    /**
     * @return an {@link Collection} containing all {@link InternalClient}s
     */
    Collection<InternalClient> getInternalClients();

    /**
     * @return an {@link Collection} containing all {@link Client}s
     */
    Collection<Client> getClients();

    int getNumberOfClients();

    int getNumberOfConnectedSessions();

    int getNumberOfConnectedRemoteServerSessions();

}
