package com.dortaria.diffusion.clients.properties;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.ClientSession;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * An index of session property maps.
 */
public interface SessionIndex {

    /**
     * Shared properties with no client and an empty map. Interface fields are static and final, so
     * this one instance is built once, when the interface is initialised.
     */
    SessionProperties EMPTY_SESSION_PROPERTIES = createSessionProperties(null, Collections.emptyMap());

    /**
     * Creates a new set of session properties for the supplied client and
     * property map.
     *
     * @param client
     *          The session properties' associated client, if any.
     * @param properties
     *          The session properties map.
     * @return the new session properties.
     */
    static SessionProperties createSessionProperties(
        ClientSession client,
        Map<String, String> properties) {
        // Each call builds a new instance. The client may be null, as it is for
        // EMPTY_SESSION_PROPERTIES.
        return new SessionPropertiesImpl(client, properties);
    }

    /**
     * Updates the session properties for a client, replacing any properties
     * previously indexed for it.
     *
     * @param client
     *          The client.
     * @param properties
     *          The new session properties.
     * @return the session properties added to the index.
     */
    SessionProperties update(
        Client client,
        Map<String, String> properties);

    /**
     * Removes the session properties for an existing client (if present) from
     * the index.
     *
     * @param client The client to remove.
     */
    void remove(Client client);

    /**
     * Parses a query filter.
     *
     * @param query
     *          The query.
     * @return the parsed query.
     * @throws ParseQueryException
     *           If the query cannot be parsed.
     */
    default Query<SessionProperties> parseQuery(
        String query)
            throws ParseQueryException {
        // Passes an empty array of client types, so no sessions are excluded.
        return parseQueryExcluding(query);
    }

    /**
     * Parses a query filter, excluding sessions of the given client types.
     *
     * @param query
     *          The query.
     * @param disabledClientTypes
     *          the {@link ClientType}s to exclude from the query.
     * @return the parsed query.
     * @throws ParseQueryException
     *           If the query cannot be parsed.
     */
    Query<SessionProperties> parseQueryExcluding(
        String query,
        ClientType... disabledClientTypes)
            throws ParseQueryException;

    /**
     * Performs the same function as {@link #parseQuery(String)}, except that
     * sessions of client type {@link ClientType#OTHER} are excluded.
     *
     * @param query
     *          The query.
     * @return the parsed query.
     * @throws ParseQueryException
     *           If the query cannot be parsed.
     */
    default Query<SessionProperties> parseQueryExcludingRemote(
        String query)
            throws ParseQueryException {
        // Only sessions of type OTHER are excluded. All other client types still match.
        return parseQueryExcluding(query, ClientType.OTHER);
    }

    /**
     * Determines whether <b>any</b> sessions satisfy the query - this may be
     * more efficient than retrieving all of them.
     *
     * @param query
     *          The query.
     * @return whether <b>any</b> sessions satisfy the query.
     */
    boolean hasSession(
        Query<SessionProperties> query);

    /**
     * Evaluates the query and returns the corresponding client sessions.
     * Clients that are not local sessions are omitted.
     *
     * @param query The query.
     * @return The set of sessions matching the properties.
     */
    Set<ClientSession> evaluateClientSessions(
        Query<SessionProperties> query);

    /**
     * Evaluates the query and returns the corresponding clients.
     *
     * @param query The query.
     * @return The set of clients matching the properties.
     */
    Set<Client> evaluateClients(
        Query<SessionProperties> query);

    /**
     * Evaluates the query and returns the corresponding client sessions stream.
     * Clients that are not local sessions are omitted.
     *
     * @param query The query.
     * @return The stream of sessions matching the properties.
     */
    Stream<ClientSession> evaluateClientSessionsToStream(
        Query<SessionProperties> query);

    /**
     * Evaluates the query and returns the corresponding clients stream.
     *
     * @param query The query.
     * @return The stream of clients matching the properties.
     */
    Stream<Client> evaluateClientsToStream(
        Query<SessionProperties> query);

}
