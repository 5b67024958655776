/*
 * Keeps session properties objects in one concurrent CQEngine collection, indexed by one String
 * attribute per property name, and answers parsed queries by retrieving matching objects and
 * mapping them to their clients. The constructor registers the fixed properties and a multi-value
 * $Roles attribute before building the parser, which resolves names through getAttribute. update
 * first registers any unseen property names, then adds the new properties object, then removes the
 * client's previous object. The attribute map and the collection's indexes are shared by all
 * callers and only grow: once a name is registered, it keeps its index.
 */
package com.dortaria.diffusion.clients.properties;

import com.googlecode.cqengine.ConcurrentIndexedCollection;
import com.googlecode.cqengine.IndexedCollection;
import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.index.Index;
import com.googlecode.cqengine.index.hash.HashIndex;
import com.googlecode.cqengine.index.support.CloseableIterator;
import com.googlecode.cqengine.index.unique.UniqueIndex;
import com.googlecode.cqengine.persistence.support.ObjectSet;
import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.QueryFactory;
import com.googlecode.cqengine.query.option.QueryOptions;
import com.googlecode.cqengine.resultset.ResultSet;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.properties.parser.CQSessionPropertiesQueryParser;
import com.dortaria.diffusion.clients.properties.parser.CQSessionPropertiesQueryParserImpl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Implementation of {@link SessionIndex}.
 */
public final class SessionIndexImpl implements SessionIndex {

    private static final Logger LOG = I18nLogger.getLogger(SessionIndexImpl.class);

    private final IndexedCollection<SessionProperties> thePropertiesCollection = new ConcurrentIndexedCollection<>();
    /**
     * Maps a property name to the attribute whose index was added to the collection.
     * computeIfAbsent on this map ensures that each name adds at most one index, even when updates
     * run concurrently.
     */
    private final ConcurrentMap<String, Attribute<SessionProperties, String>> theAttributes = new ConcurrentHashMap<>();
    private final CQSessionPropertiesQueryParser theParser;
    private final Attribute<SessionProperties, String> clientTypeAttribute;

    /**
     * Constructor.
     */
    public SessionIndexImpl() {
        // update adds the new object before removing the old one, so two objects can briefly share
        // a session id. RelaxedUniqueIndex accepts that instead of rejecting the second object.
        registerAttribute("$SessionId", RelaxedUniqueIndex::new);
        registerAttribute("$Principal", HashIndex::onSemiUniqueAttribute);
        registerAttribute("$StartTime", HashIndex::onSemiUniqueAttribute);
        // Kept in a field so parseQueryExcluding can build client type exclusions without a map
        // lookup.
        clientTypeAttribute = registerAttribute("$ClientType");
        // Names registered above are filtered out so they keep their special indexes. $Roles is
        // skipped because it gets a multi-value attribute below.
        ServerPropertyUtils.FIXED_SESSION_PROPERTIES
            .without(theAttributes::containsKey)
            .without("$Roles")
            .forEach(this::registerAttribute);

        // $Roles is indexed outside theAttributes, so getAttribute never returns it. The parser
        // receives it as a separate argument instead.
        MultiValuePropertyAttribute rolesAttribute = new MultiValuePropertyAttribute("$Roles");
        thePropertiesCollection.addIndex(HashIndex.onAttribute(rolesAttribute));
        // Built last so that every fixed attribute and index exists before any query can be
        // parsed.
        theParser = new CQSessionPropertiesQueryParserImpl(this::getAttribute, rolesAttribute);
    }
    
    private Attribute<SessionProperties, String> registerAttribute(String propertyName) {
        return registerAttribute(propertyName, HashIndex::onAttribute);
    }

    /**
     * The index is created inside computeIfAbsent, so only the first registration of a name adds
     * one. Later calls return the existing attribute and ignore indexFactory.
     */
    private Attribute<SessionProperties, String> registerAttribute(
        String propertyName,
        Function<Attribute<SessionProperties, String>, Index<SessionProperties>> indexFactory) {
        return theAttributes
            .computeIfAbsent(propertyName, p -> {
                SingleValuePropertyAttribute attribute = new SingleValuePropertyAttribute(p);
                thePropertiesCollection.addIndex(indexFactory.apply(attribute));
                LOG.debug("Registered session property {}", p);
                return attribute;
            });
    }

    @Override
    public Query<SessionProperties> parseQueryExcluding(
        String query,
        ClientType... disabledClientTypes)
            throws ParseQueryException {

        final Query<SessionProperties> sel = theParser.parseQuery(query);
        // With no types the parsed query is returned unchanged. One type uses a single equality
        // test, for example OTHER gives sel AND NOT clientType = "OTHER". Two or more use an in
        // test over a set, so repeated types collapse.
        if (disabledClientTypes.length == 0) {
            return sel;
        }
        if (disabledClientTypes.length == 1) {
            return QueryFactory.and(sel,
                QueryFactory.not(QueryFactory.equal(clientTypeAttribute, disabledClientTypes[0].toString())));
        }
        final Set<String> strings =
            Stream.of(disabledClientTypes).map(Object::toString).collect(Collectors.toSet());
        return QueryFactory.and(sel, QueryFactory.not(QueryFactory.in(clientTypeAttribute, strings)));
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SESSION)
    public boolean hasSession(
        Query<SessionProperties> query) {
        // isNotEmpty lets the result set answer without collecting every match.
        return thePropertiesCollection.retrieve(query).isNotEmpty();
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SESSION)
    public Set<ClientSession> evaluateClientSessions(
        Query<SessionProperties> query) {

        final ResultSet<SessionProperties> results = thePropertiesCollection.retrieve(query);
        // More than one properties object can point at the same client, so the set collapses
        // repeats. It is presized to the number of matches.
        final Set<ClientSession> deduplicated = new HashSet<>(results.size());
        results.forEach(sp -> {
            final Client client = sp.getClient();
            // Clients that are not ClientSession instances, and null clients, fail instanceof and
            // are skipped.
            if (client instanceof ClientSession) {
                deduplicated.add((ClientSession) client);
            }
        });

        return deduplicated;
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SESSION)
    public Set<Client> evaluateClients(
        Query<SessionProperties> query) {

        final ResultSet<SessionProperties> results = thePropertiesCollection.retrieve(query);
        final Set<Client> deduplicated = new HashSet<>(results.size());
        // Unlike evaluateClientSessions, clients of every kind are kept.
        results.forEach(sp -> deduplicated.add(sp.getClient()));

        return deduplicated;
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SESSION)
    public Stream<ClientSession> evaluateClientSessionsToStream(
        Query<SessionProperties> query) {

        final ResultSet<SessionProperties> results = thePropertiesCollection.retrieve(query);
        // Unlike the Set variants, this stream does not remove repeats, so one session can appear
        // more than once.
        return results.stream()
            .map(SessionProperties::getClient)
            .filter(ClientSession.class::isInstance)
            .map(ClientSession.class::cast);
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SESSION)
    public Stream<Client> evaluateClientsToStream(
        Query<SessionProperties> query) {

        final ResultSet<SessionProperties> results = thePropertiesCollection.retrieve(query);
        return results.stream().map(SessionProperties::getClient);
    }

    private void add(SessionProperties properties) {
        // Every key but $Roles, which the constructor indexes, is registered before the add, so the
        // new indexes are already in place when the object is indexed. Names already registered
        // are left unchanged.
        properties.getAllProperties().keySet().stream().filter(k -> !"$Roles".equals(k)).forEach(this::registerAttribute);
        // Adding to the collection enters the object into every index registered at this point,
        // including those just created.
        thePropertiesCollection.add(properties);
    }

    @Override
    public void remove(Client client) {
        // This finds the entry by the client's current properties object, so it only removes what
        // the collection holds as that object.
        thePropertiesCollection.remove(client.getSessionProperties());
    }

    @Override
    public SessionProperties update(Client client, Map<String, String> properties) {
        SessionProperties oldProperties = client.getSessionProperties();
        // Adding before removing means the client is never absent from the collection between the
        // two steps, at the cost of briefly appearing twice.
        SessionProperties newProperties = new SessionPropertiesImpl(client, properties);
        add(newProperties);
        thePropertiesCollection.remove(oldProperties);
        return newProperties;
    }

    /**
     * Get the attribute for a key.
     * <p>
     * The key may not be indexed but the attribute may be used in a query.
     *
     * @param key the key
     * @return the attribute for the key
     */
    private Attribute<SessionProperties, String> getAttribute(String key) {
        // A registered name returns its indexed attribute. An unregistered but valid name gets a
        // new attribute that is not stored, so a query can use it without creating an index. Any
        // other name returns null.
        Attribute<SessionProperties, String> attribute = theAttributes.get(key);
        if (attribute == null) {
            if (ServerPropertyUtils.isValidSessionProperty(key)) {
                return new SingleValuePropertyAttribute(key);
            }
        }
        return attribute;
    }
    
    /**
     * This index is a duplicate of
     * {@link com.googlecode.cqengine.index.unique.UniqueIndex} with a relaxed contract that
     * permits duplicates in the index.
     * In effect this index will merely take the last session properties value set for the
     * same attribute value.
     */
    private static final class RelaxedUniqueIndex extends UniqueIndex<String, SessionProperties> {
        RelaxedUniqueIndex(Attribute<SessionProperties, String> attribute) {
            super(new UniqueIndex.DefaultIndexMapFactory(), attribute);
        }

        /**
         * Each value is put unconditionally, so the last object wins. For example, adding A and
         * then B with session id "s" leaves the map entry s to B.
         */
        @Override
        public boolean addAll(ObjectSet<SessionProperties> objectSet, QueryOptions queryOptions) {
            try {
                boolean modified = false;
                ConcurrentMap<String, SessionProperties> indexMap = this.indexMap; // Save the indexMap on the stack for fast access...
                CloseableIterator<SessionProperties> iterator = objectSet.iterator();
                while (iterator.hasNext()) {
                    SessionProperties object = iterator.next();
                    for (String attributeValue : getAttribute().getValues(object, queryOptions)) {
                        indexMap.put(attributeValue, object);
                        modified = true;
                    }
                }
                return modified;
            }
            finally
            {
                // Closed in finally so the object set is released even if reading values throws.
                objectSet.close();
            }
        }
        
        public boolean removeAll(ObjectSet<SessionProperties> objectSet, QueryOptions queryOptions) {
            try {
                boolean modified = false;
                ConcurrentMap<String, SessionProperties> indexMap = this.indexMap; // Save the indexMap on the stack for fast access...
                CloseableIterator<SessionProperties> iterator = objectSet.iterator();
                while (iterator.hasNext()) {
                    SessionProperties object = iterator.next();
                    Iterable<String> attributeValues = getAttribute().getValues(object, queryOptions);
                    for (String attributeValue : attributeValues) {
                        // The two-argument remove only deletes the entry while it still points at
                        // this object. Continuing the example, removing A after B replaced it
                        // leaves s mapped to B, which is the order update relies on.
                        modified |= indexMap.remove(attributeValue, object);
                    }
                }
                return modified;
            }
            finally {
                objectSet.close();
            }
        }
    }

}
