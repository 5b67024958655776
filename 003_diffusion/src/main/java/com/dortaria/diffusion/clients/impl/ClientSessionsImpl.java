/*
 * Registry of sessions, indexed by session ID (all clients, plus a separate map for
 * InternalClient) and by session token. put assigns each client a token that no registered client
 * holds; notifyClosed removes the client from the indexes. notifyConnected and notifyDisconnected
 * keep two connected counts, one for remote-server connections and one for the rest. Session
 * listeners and close listeners hear only about InternalClient instances. Indexes are
 * ConcurrentHashMaps and listeners are held in copy-on-write lists, so callbacks may run
 * concurrently with registration.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessionsListener;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clients.token.SessionTokenGenerator;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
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
 * The clientSessions map stores all the currently connected clients.
 */
@ThreadSafe
public final class ClientSessionsImpl implements MutableClientSessions {
    /**
     * Changed only by notifyConnected and notifyDisconnected, never by put or notifyClosed, so
     * callers must pair each connect with one disconnect for the counts to stay right.
     */
    private final AtomicInteger connectedSessionCount = new AtomicInteger();
    private final AtomicInteger connectedRemoteServerSessionCount = new AtomicInteger();
    /**
     * Small initial capacity with concurrency level 1; the maps grow as sessions are added.
     */
    private final Map<SessionId, Client> clientsBySessionId = new ConcurrentHashMap<>(4, 0.75f, 1);
    private final Map<SessionId, InternalClient> internalClientsBySessionId = new ConcurrentHashMap<>(4, 0.75f, 1);
    /**
     * Holds every registered Client, internal or not; getInternalClientByToken filters by type on
     * read.
     */
    private final ConcurrentMap<SessionToken, Client> clientsByToken = new ConcurrentHashMap<>(4, 0.75f, 1);
    private final SessionTokenGenerator sessionTokenGenerator;
    private final ListenerSupport<ClientSessionsListener> listenerSupport = new COWListListenerSupport<>();
    private final ListenerSupport<BiConsumer<? super InternalClient, ClientCloseReason>> closeListenerSupport =
        new COWListListenerSupport<>();

    /**
     * Initialize ClientSessions with a token generator.
     *
     * @param sessionTokenGenerator the generator to use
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
    @GlobalPermissions(GlobalPermission.VIEW_SESSION)
    public InternalClient getInternalClient(SessionId sessionId) {
        // Same lookup as getInternalClientUnchecked; only the VIEW_SESSION permission annotation
        // differs.
        return internalClientsBySessionId.get(sessionId);
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SESSION)
    public Client getClient(SessionId sessionId) {
        return clientsBySessionId.get(sessionId);
    }

    @Override
    public InternalClient getInternalClientUnchecked(SessionId sessionId) {
        return internalClientsBySessionId.get(sessionId);
    }

    @Override
    public Client getClientByToken(SessionToken sessionToken) {
        return clientsByToken.get(sessionToken);
    }

    @Override
    public InternalClient getInternalClientByToken(SessionToken sessionToken) {
        Client client = clientsByToken.get(sessionToken);
        // A token held by a non-internal Client yields null, the same as an unknown token.
        return client instanceof InternalClient ? (InternalClient)client : null;
    }

    /**
     * Returns a list of all currently connected clients.
     *
     * @return collection of all currently connected clients
     */
    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SESSION)
    public Collection<InternalClient> getInternalClients() {
        // Returns a read-only live view of the map's values, so later puts and closes show through
        // it. The empty list is returned only when the map is empty at the moment of the call.
        return internalClientsBySessionId.isEmpty() ? Collections.emptyList() : Collections.unmodifiableCollection(
            internalClientsBySessionId.values());
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SESSION)
    public Collection<Client> getClients() {
        return clientsBySessionId.isEmpty() ? Collections.emptyList()
            : Collections.unmodifiableCollection(clientsBySessionId.values());
    }

    @Override
    public int getNumberOfClients() {
        // Counts every registered client, whether or not it is currently connected.
        return clientsBySessionId.size();
    }

    @Override
    public void put(Client client) {
        // Generate unique session token and set it
        SessionToken token;
        // putIfAbsent reserves the token and stores the client in one atomic step; when another
        // client already holds the generated token, a new token is drawn and the step repeats.
        do {
            token = sessionTokenGenerator.next();
        } while (clientsByToken.putIfAbsent(token, client) != null);

        SessionToken old = client.replaceSessionToken(token);
        // A client that already had a token is refused: the new and old token entries are both
        // removed and an exception is thrown, before the session-ID maps are touched.
        if (old != null) {
            clientsByToken.remove(token);
            clientsByToken.remove(old);
            throw new IllegalArgumentException("New client had a session token");
        }

        SessionId sessionId = client.getSessionId();
        clientsBySessionId.put(sessionId, client);
        if (client instanceof InternalClient) {
            InternalClient internalClient = (InternalClient)client;
            internalClientsBySessionId.put(sessionId, internalClient);
            // onSessionCreated fires only after the client is in every index, so listeners can
            // already look it up.
            listenerSupport.apply(ClientSessionsListener::onSessionCreated, internalClient);
        }
    }

    @Override
    public void notifyClosed(Client client, ClientCloseReason closeReason) {
        SessionId sessionId = client.getSessionId();
        clientsBySessionId.remove(sessionId);

        SessionToken sessionToken = client.getSessionToken();
        // With assertions off, a missing token reaches clientsByToken.remove(null), which a
        // ConcurrentHashMap rejects with a NullPointerException.
        assert sessionToken != null :
            "Once added to ClientSessions a session must always have a session token";
        clientsByToken.remove(sessionToken);

        // Both the session-ID and token entries are removed before any listener runs. Session
        // listeners are told first, then the close listeners, and both only for InternalClient.
        if (client instanceof InternalClient) {
            internalClientsBySessionId.remove(sessionId);
            InternalClient internalClient = (InternalClient)client;
            listenerSupport.apply(ClientSessionsListener::onSessionClosed, internalClient, closeReason);
            closeListenerSupport.apply(BiConsumer::accept, internalClient, closeReason);
        }
    }

    @Override
    public void notifyConnected(InternalClient client) {
        counterFor(client).incrementAndGet();
        listenerSupport.apply(ClientSessionsListener::onSessionConnected, client);
    }

    @Override
    public void notifyDisconnected(InternalClient client) {
        counterFor(client).decrementAndGet();
        listenerSupport.apply(ClientSessionsListener::onSessionDisconnected, client);
    }

    @Override
    public int getNumberOfConnectedSessions() {
        return connectedSessionCount.get();
    }

    @Override
    public int getNumberOfConnectedRemoteServerSessions() {
        return connectedRemoteServerSessionCount.get();
    }

    /**
     * Get the connect counter for this type of client.
     *
     * @param client whose connection type selects the counter
     * @return an atomic counter for the client
     */
    private AtomicInteger counterFor(InternalClient client) {
        // Remote-server connections are counted apart from all others.
        return client.getConnectionType().isRemoteServer()
            ? connectedRemoteServerSessionCount
            : connectedSessionCount;
    }
}
