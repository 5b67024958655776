package com.dortaria.diffusion.clients.manager;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.token.SessionToken;

import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The client sessions repository.
 */
public interface ClientSessions {

    /**
     * Add the given listener.
     *
     * @param listener the listener to add
     */
    void addListener(ClientSessionsListener listener);

    /**
     * Remove the given listener.
     *
     * @param listener the listener to remove
     */
    void removeListener(ClientSessionsListener listener);

    /**
     * Add the given close listener.
     *
     * @param closeListener the listener to add
     */
    void addCloseListener(BiConsumer<? super InternalClient, ClientCloseReason> closeListener);

    /**
     * Add the given close listener, whose reason is ignored.
     *
     * @param listener the listener to add
     */
    default void addCloseListener(Consumer<? super InternalClient> listener) {
        // Wraps the listener in a new BiConsumer that drops the reason. The caller never gets this
        // wrapper, so it cannot be passed to removeCloseListener later. Removing the original
        // Consumer does not match the wrapper either.
        addCloseListener((session, reason) -> listener.accept(session));
    }

    /**
     * Remove the given close listener.
     *
     * @param closeListener the listener to remove
     */
    void removeCloseListener(BiConsumer<? super InternalClient, ClientCloseReason> closeListener);

    /**
     * Get the internal client session for the given session ID.
     *
     * @param id the session ID
     * @return the client session corresponding to the ID, or {@code null} if no such session exists
     */
    InternalClient getInternalClient(SessionId id);

    /**
     * As per {@link #getInternalClient(SessionId)} but returning a Client interface rather than an InternalClient.
     *
     * @param id the session ID
     * @return the client session corresponding to the ID, or {@code null} if no such session exists
     */
    Client getClient(SessionId id);

    /**
     * Get the internal client session for the given session ID.
     *
     * @param id the session ID
     * @return the client session corresponding to the ID
     */
    InternalClient getInternalClientUnchecked(SessionId id);

    /**
     * Get the internal client session for the given reconnection token.
     *
     * @param token the reconnection token
     * @return the client session corresponding to the token, or {@code null} if no such session exists
     */
    InternalClient getInternalClientByToken(SessionToken token);

    /**
     * As per {@code getClientByToken(SessionToken)} but returning a Client interface rather than an InternalClient.
     *
     * @param token the session token
     * @return the client session corresponding to the given token, or {@code null} if no such session exists
     */
    Client getClientByToken(SessionToken token);

    /**
     * Return all client sessions.
     *
     * @return the client sessions
     */
    Collection<InternalClient> getInternalClients();

    /**
     * As per {@link #getInternalClients()} but returning Client interfaces instead.
     *
     * @return Client interfaces for all sessions in the repository
     */
    Collection<Client> getClients();

    /**
     * Get the client session count.
     *
     * @return the client session count.
     */
    int getNumberOfClients();

    /**
     * Get the number session connections to the server.
     *
     * @return the number of session connections.
     */
    int getNumberOfConnectedSessions();

    /**
     * Get the number of remote server session connections.
     *
     * @return the number of remote server session connections.
     */
    int getNumberOfConnectedRemoteServerSessions();

}
