/*
 * Keeps the server's registry of sessions, indexed three ways: all clients by session ID, the
 * InternalClient subset by session ID, and all clients by a session token that put generates. put
 * registers a client and notifyClosed removes it; a client must pass through put before
 * notifyClosed, which expects its token to be set. Connect and disconnect events adjust one of two
 * counters, chosen by whether the connection comes from a remote server. Events for InternalClient
 * instances are passed to the registered listeners.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessionsListener;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clients.token.SessionTokenGenerator;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import net.jcip.annotations.ThreadSafe;

/**
 * Concrete implementation of {@link MutableClientSessions}.
 *
 */
@ThreadSafe
public final class ClientSessionsImpl implements MutableClientSessions {

    /**
     * Counts connected sessions whose connection type is not a remote server; see counterFor.
     */
    private final AtomicInteger connectedSessionCount = new AtomicInteger();

    private final AtomicInteger connectedRemoteServerSessionCount = new AtomicInteger();

    /**
     * Clients mapped by session ID.
     *
     */
    private final Map<SessionId, Client> clientsBySessionId =
            new ConcurrentHashMap<>(4, 0.75f, 1);

    /**
     * Internal clients by session ID. See {@link #clientsBySessionId}.
     *
     */
    private final Map<SessionId, InternalClient> internalClientsBySessionId =
            new ConcurrentHashMap<>(4, 0.75f, 1);

    /**
     * Clients by session token.
     *
     */
    private final ConcurrentMap<SessionToken, Client> clientsByToken =
            new ConcurrentHashMap<>(4, 0.75f, 1);

    /**
     * The source of new tokens in put. put retries until it gets a token not already in use, so
     * the generator may repeat values.
     */
    private final SessionTokenGenerator sessionTokenGenerator;

    /**
     * Listeners told of created, connected, disconnected and closed sessions; put and notifyClosed
     * notify them only for InternalClient instances.
     */
    private final ListenerSupport<ClientSessionsListener> listenerSupport =
            new COWListListenerSupport<>();

    /**
     * Close callbacks receive the client and reason after the ClientSessionsListener listeners
     * have been told of the close.
     */
    private final
    ListenerSupport<BiConsumer<? super InternalClient, ClientCloseReason>> closeListenerSupport =
            new COWListListenerSupport<>();

    /**
     * Constructor.
     *
     * @param sessionTokenGenerator
     */
    public ClientSessionsImpl(SessionTokenGenerator sessionTokenGenerator) {
        this.sessionTokenGenerator = sessionTokenGenerator;
    }

    @Override
    public void addListener(ClientSessionsListener listener) {
        listenerSupport.add(listener);
    }

    @Override
    public void removeListener(ClientSessionsListener listener) {
        listenerSupport.remove(listener);
    }

    @Override
    public void addCloseListener(BiConsumer<? super InternalClient, ClientCloseReason> listener) {
        closeListenerSupport.add(listener);
    }

    @Override
    public void removeCloseListener(BiConsumer<? super InternalClient, ClientCloseReason> listener) {
        closeListenerSupport.remove(listener);
    }

    @Override
    public InternalClient getInternalClient(SessionId sessionId) {
        // Returns null when the ID is unknown or its client is not an InternalClient.
        return internalClientsBySessionId.get(sessionId);
    }

    @Override
    public Client getClient(SessionId sessionId) {
        return clientsBySessionId.get(sessionId);
    }

    @Override
    public Client getClientByToken(SessionToken sessionToken) {
        return clientsByToken.get(sessionToken);
    }

    @Override
    public InternalClient getInternalClientUnchecked(SessionId sessionId) {
        return internalClientsBySessionId.get(sessionId);
    }

    @Override
    public InternalClient getInternalClientByToken(SessionToken sessionToken) {
        Client client = getClientByToken(sessionToken);
        // A token registered to a client that is not an InternalClient yields null, as does an
        // unknown token.
        return client instanceof InternalClient
                ? ((InternalClient) client)
                : null;
    }

    @Override
    public Collection<InternalClient> getInternalClients() {
        // When the map is empty, a shared immutable empty list is returned. Otherwise the caller
        // gets a read-only view over the live map values, so later puts and closes show through to
        // a caller holding it.
        return internalClientsBySessionId.isEmpty()
                ? Collections.emptyList()
                : Collections.unmodifiableCollection(internalClientsBySessionId.values());
    }

    @Override
    public Collection<Client> getClients() {
        return clientsBySessionId.isEmpty()
                ? Collections.emptyList()
                : Collections.unmodifiableCollection(clientsBySessionId.values());
    }

    @Override
    public int getNumberOfClients() {
        // Counts every registered client, including those that are not InternalClient instances.
        return clientsBySessionId.size();
    }

    @Override
    public void put(Client client) {
        SessionToken t;
        // The token is reserved with putIfAbsent before the client receives it, so two concurrent
        // puts cannot get the same token; a collision just draws another token.
        do {
            t = sessionTokenGenerator.next();
        }
        while (clientsByToken.putIfAbsent(t, client) != null);
        SessionToken token = t;

        // replaceSessionToken returns the token the client held before; a client that already
        // carries one is rejected.
        SessionToken old = client.replaceSessionToken(token);
        if (old != null) {
            // The reservation for the new token and any entry under the old token are removed
            // before the exception is thrown. The session ID maps have not been touched at this
            // point.
            clientsByToken.remove(token);
            clientsByToken.remove(old);

            throw new IllegalArgumentException("New client had a session token");
        }

        SessionId sessionId = client.getSessionId();
        // Registering by ID after the token step means a rejected client never appears in the ID
        // maps.
        clientsBySessionId.put(sessionId, client);

        // Only internal clients join the second map and trigger onSessionCreated; other clients
        // are registered without any notification.
        if (client instanceof InternalClient) {
            InternalClient internalClient = (InternalClient) client;
            internalClientsBySessionId.put(sessionId, internalClient);
            listenerSupport.apply(
                    ClientSessionsListener::onSessionCreated,
                    internalClient);
        }
    }

    @Override
    public void notifyClosed(Client client, ClientCloseReason closeReason) {
        SessionId sessionId = client.getSessionId();
        clientsBySessionId.remove(sessionId);

        SessionToken sessionToken = client.getSessionToken();
        // put always sets a token before the ID maps are filled, which is what lets this assertion
        // hold for any registered client.
        assert sessionToken != null : "Once added to ClientSessions a session must always have a session token";
        clientsByToken.remove(sessionToken);

        if (client instanceof InternalClient) {
            InternalClient internalClient = (InternalClient) client;
            internalClientsBySessionId.remove(sessionId);
            // Session listeners hear of the close before the close callbacks run. Both run after
            // the client has left every map, so a listener that looks it up gets null.
            listenerSupport.apply(
                    ClientSessionsListener::onSessionClosed,
                    internalClient,
                    closeReason);
            closeListenerSupport.apply(
                    BiConsumer::accept,
                    internalClient,
                    closeReason);
        }
    }

    @Override
    public void notifyConnected(InternalClient client) {
        // Each connect increments, and each disconnect decrements, the counter that counterFor
        // picks. For example, a remote server connection changes only
        // connectedRemoteServerSessionCount and leaves getNumberOfConnectedSessions unchanged.
        counterFor(client).incrementAndGet();
        listenerSupport.apply(
                ClientSessionsListener::onSessionConnected,
                client);
    }

    @Override
    public void notifyDisconnected(InternalClient client) {
        counterFor(client).decrementAndGet();
        listenerSupport.apply(
                ClientSessionsListener::onSessionDisconnected,
                client);
    }

    @Override
    public int getNumberOfConnectedSessions() {
        return connectedSessionCount.get();
    }

    @Override
    public int getNumberOfConnectedRemoteServerSessions() {
        return connectedRemoteServerSessionCount.get();
    }

    private AtomicInteger counterFor(InternalClient client) {
        // The connection type decides the counter, so it must stay the same between a client's
        // connect and disconnect calls for the two counts to balance.
        return client.getConnectionType().isRemoteServer()
                ? connectedRemoteServerSessionCount
                : connectedSessionCount;
    }
}
