/*
 * Keeps a table of gateway client configurations keyed by GatewayClientKey in step with a file
 * store, and tracks the sessions registered for each key through GatewayClientSessions. start()
 * reloads the table from the store; putLocal, removeLocal and replaceLocal change table and store
 * together, and putLocal also ensures a gateway session metric collector exists. Registration,
 * validation and detail lists consult the session tracker, which is told when a session carrying
 * $GatewayType closes. Requests to gateway clients go through the recipient's service wiring under
 * a supervised timeout. The instance lock guards both the table and the tracker.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetail;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayConnectedClientDetails;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.replication.ReplaceableReplicableServices;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorBuilder;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorServices;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The internal implementation of {@link GatewayServices}.
 */
@ThreadSafe
public class GatewayServicesImpl
    implements GatewayServices, ReplaceableReplicableServices<GatewayClient> {

    private static final I18nLogger LOG =
        I18nLogger.getLogger(GatewayServicesImpl.class);

    private final GatewayClientFileStore theFileStore;
    private final ClientSessions theClientSessions;
    private final TimeoutSupervisor theSupervisor;
    private final SessionMetricCollectorServices theSessionMetricCollectorServices;

    /**
     * Entries are mirrored in theFileStore by putLocal, removeLocal and replaceLocal, so change
     * this map only through those methods or the store drifts from it.
     */
    @GuardedBy("this") private final Map<GatewayClientKey, GatewayClient> theClients =
        new HashMap<>();
    /**
     * Shares this instance's lock with theClients so registration and removal see a consistent
     * pair.
     */
    @GuardedBy("this") private final GatewayClientSessions theGatewayClientSessions;

    /**
     * Constructor.
     */
    public GatewayServicesImpl (
        GatewayClientFileStore fileStore,
        ClientSessions clientSessions,
        TimeoutSupervisor supervisor,
        SessionMetricCollectorServices sessionMetricCollectorServices) {

        // Builds its own GatewayClientSessionsImpl; the protected constructor lets a subclass
        // supply a different tracker.
        this(
            fileStore,
            clientSessions,
            new GatewayClientSessionsImpl(),
            supervisor,
            sessionMetricCollectorServices);
    }

    /**
     * Constructor.
     */
    protected GatewayServicesImpl(
        GatewayClientFileStore fileStore,
        ClientSessions clientSessions,
        GatewayClientSessions gatewayClientSessions,
        TimeoutSupervisor supervisor,
        SessionMetricCollectorServices sessionMetricCollectorServices
    ) {

        theFileStore = fileStore;
        theClientSessions = clientSessions;
        theGatewayClientSessions = gatewayClientSessions;
        theSupervisor = supervisor;
        theSessionMetricCollectorServices = sessionMetricCollectorServices;

        // The listener fires for every closing session; only those carrying the $GatewayType
        // session property are passed on, so ordinary sessions never touch the gateway tracker.
        clientSessions.addCloseListener(client -> {
            if (client.getSessionProperties().getProperty("$GatewayType") != null) {
                onGatewayClientClosed(client);
            }
        });
    }

    @Override
    public final synchronized void start() {
        // The callback fills the map directly rather than through putLocal, so restored clients
        // are not re-added to the file store and no metric collector is created here; a later
        // entry with an equal key overwrites an earlier one.
        theFileStore.restore(gatewayClient -> theClients.put(gatewayClient.getKey(), gatewayClient));
    }

    @Override
    public final void stop() {
        // Nothing to do
    }

    @Override
    public final synchronized List<GatewayClientKey> getClients() {
        // Returns a copy so callers can iterate after the lock is released without seeing
        // concurrent changes.
        return new ArrayList<>(theClients.keySet());
    }

    @Override
    public synchronized CompletableFuture<Gateway.GatewayValidationResponse> validateClient(
        SessionDescription session,
        GatewayClientKey clientKey,
        Gateway.ConfigurationMode configurationMode,
        byte[] hash) {

        // The answer is computed synchronously under the lock from the tracker using only the
        // session's ID, so the returned future is already complete.
        return CompletableFuture.completedFuture(theGatewayClientSessions.validateClient(
            session.getSessionId(),
            clientKey,
            configurationMode,
            hash));
    }

    @Override
    public synchronized CompletableFuture<GatewayClientDetailList> getClientDetailList(
        SessionDescription session,
        GatewayClientDetailListRequest request) {

        // Filters over stored configurations only, so a key with a tracked session but no stored
        // entry is not listed.
        Set<GatewayClientKey> filteredClientKeys =
            filterClientKeys(theClients.keySet(), request.getTypes(), request.getIds());

        List<GatewayClientDetail> gatewayClientDetailList = new ArrayList<>();
        filteredClientKeys.forEach(clientKey -> {
            GatewayClientDetails clientDetails = theGatewayClientSessions.getClientDetails(clientKey);
            GatewayConnectedClientDetails connectedClientDetails;
            // Null details means the tracker knows no session for this key; the entry is still
            // listed, with null connection details.
            if (clientDetails == null) {
                connectedClientDetails = null;
            } else {
                // Session IDs become strings; an absent active session stays null rather than
                // becoming the text null.
                connectedClientDetails =
                    new GatewayConnectedClientDetails(
                        clientDetails.getActiveSessionId() == null ? null : clientDetails.getActiveSessionId().toString(),
                        clientDetails.getPassiveSessionIds().stream().map(SessionId::toString).collect(Collectors.toSet()),
                        clientDetails.getConfigurationMode());
            }

            gatewayClientDetailList.add(new GatewayClientDetail(
                new GatewayClientKey(clientKey.getType(), clientKey.getId()),
                connectedClientDetails)
            );
        });

        return CompletableFuture.completedFuture(new GatewayClientDetailList(gatewayClientDetailList));
    }

    @Override
    public synchronized CompletableFuture<GatewayRegistrationResponse> registerClient(
        SessionDescription session,
        GatewayClient client) {

        GatewayClientKey key = client.getKey();
        // A key that already has a registered session is refused with a response carrying
        // DUPLICATE_CLIENT_REGISTRATION, a normal completion rather than a failed future, and
        // nothing is stored.
        if (hasRegisteredClient(key)) {
            return CompletableFuture.completedFuture(
                new GatewayRegistrationResponse(
                    Gateway.GatewayRegistrationException.ErrorCode.DUPLICATE_CLIENT_REGISTRATION));
        }

        GatewayClient registeredClient;
        // A configured client replaces whatever is stored; an unconfigured one only fills an empty
        // slot, so a gateway connecting without configuration is handed back the stored one if it
        // exists.
        if (client.isConfigured()) {
            putLocal(client);
            registeredClient = client;
        }
        else {
            GatewayClient currentClient = getClient(key);
            if (currentClient == null) {
                putLocal(client);
                registeredClient = client;
            }
            else {
                registeredClient = currentClient;
            }
        }

        // The configuration is stored before the session is registered, so if registration throws
        // the entry stays stored and only the returned future fails with that exception.
        try {
            InternalSessionId sessionId = session.getSessionId();
            registerClientSession(key, sessionId);
        }
        catch (GatewayClientDetails.GatewayClientDetailsException ex) {
            CompletableFuture<GatewayRegistrationResponse> cf = new CompletableFuture<>();
            cf.completeExceptionally(ex);
            return cf;
        }

        return CompletableFuture.completedFuture(new GatewayRegistrationResponse(registeredClient));
    }

    /**
     * Not synchronized itself; registerClient calls it while holding the lock, and other callers
     * need to do the same.
     */
    protected final void registerClientSession(GatewayClientKey clientKey, InternalSessionId sessionId) {
        theGatewayClientSessions.registerClient(
            clientKey,
            sessionId);
    }

    @Override
    public synchronized CompletableFuture<Void> createClientIfNotKnown(
        SessionDescription session,
        GatewayClientKey key) {

        // Existing configurations are left unchanged, so duplicate calls add nothing.
        if (!hasClient(key)) {
            putLocal(createEmptyClient(key));
        }
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public synchronized CompletableFuture<Void> saveClientConfiguration(
        SessionDescription session,
        GatewayClient client) {

        // Overwrites unconditionally, whether or not a session is registered for the key.
        putLocal(client);
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    /**
     * @param key a key
     * @return an empty client for the given key
     */
    protected static final GatewayClient createEmptyClient(GatewayClientKey key) {
        return new GatewayClient(key, "", "");
    }

    /**
     * @param key a key
     * @return the {@link GatewayClient} for the given key or null, if non-existent
     */
    protected final GatewayClient getClient(GatewayClientKey key) {
        // Unsynchronized lookup; callers must hold the lock, as every caller here does.
        return theClients.get(key);
    }

    /**
     * @param key the key
     * @return true, if a client with the given key exists
     */
    protected final boolean hasClient(GatewayClientKey key) {
        return theClients.containsKey(key);
    }

    /**
     * Put a client locally and to the file store.
     *
     * @param client the client
     */
    protected final void putLocal(GatewayClient client) {
        // Map, file store and metric collector are updated in this order; this method does not
        // synchronize, so callers must hold the lock.
        theClients.put(client.getKey(), client);
        theFileStore.add(client);
        createMetricCollectorIfAbsent();
    }

    /**
     * Create the gateway session metric collector, exported to Prometheus, if not already present.
     */
    private void createMetricCollectorIfAbsent() {
        // Looked up by name so only the first stored client creates it; it groups sessions having
        // $GatewayType by their $GatewayType and $GatewayId properties.
        if (!theSessionMetricCollectorServices.hasCollector("$GatewaySessionMetricCollector")) {
            theSessionMetricCollectorServices.put(
                null,
                new SessionMetricCollectorBuilder()
                    .exportToPrometheus(true)
                    .groupByProperties(Arrays.asList("$GatewayType", "$GatewayId"))
                    .create(
                        "$GatewaySessionMetricCollector",
                        "has $GatewayType"));
        }
    }

    @Override
    public synchronized CompletableFuture<Void> removeClient(
        SessionDescription session,
        GatewayClientKey key) {

        // Removal is skipped while the key has a registered session; the future completes normally
        // either way, so the caller cannot tell the cases apart.
        if (!hasRegisteredClient(key)) {
            removeLocal(key);
        }
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @GuardedBy("caller")
    final void removeLocal(GatewayClientKey key) {
        // The file store is touched only when the map held the key, so removing an unknown key has
        // no effect.
        if (theClients.remove(key) != null) {
            theFileStore.remove(key.toStringKey());
        }
    }

    @Override
    public final synchronized void removeLocal(String name) {
        removeLocal(GatewayClientKey.fromString(name));
    }

    @Override
    public final synchronized void replaceLocal(GatewayClient client) {
        // The map entry is always replaced; the file store is rewritten only when no client was
        // stored or the stored one differs, so replaying an identical client causes no store
        // writes.
        theClients.compute(
            client.getKey(),
            (k, v) -> {
                if (v != null) {
                    if (!v.equals(client)) {
                        theFileStore.remove(k.toStringKey());
                        theFileStore.add(client);
                    }
                }
                else {
                    theFileStore.add(client);
                }
                return client;
            });
    }

    @Override
    public synchronized CompletableFuture<GatewayResponse> sendToGatewayClient(
        GatewayClientRequest request) {

        InternalSessionId sessionId = request.getSessionId();

        // An unknown session ID yields a failed future with NoSuchSessionException rather than an
        // exception thrown here.
        InternalClient recipient = theClientSessions.getInternalClient(sessionId);
        if (recipient == null) {
            return sessionNotKnown(sessionId);
        }

        return sendToLocalGatewayClient(request, recipient);
    }

    /**
     * @param sessionId the session ID
     * @return a failed future containing a {@link NoSuchSessionException}
     */
    protected static final CompletableFuture<GatewayResponse> sessionNotKnown(InternalSessionId sessionId) {
        // Shared by both send paths so unknown and non-gateway sessions fail identically; logged
        // only at debug level.
        String message = "Gateway client session " + sessionId + " is not known";
        LOG.debug(message);
        return CompletableFuture.failedFuture(new NoSuchSessionException(message));
    }

    @Override
    public final synchronized CompletableFuture<GatewayResponse> sendToLocalGatewayClient(
        GatewayClientRequest request,
        InternalClient recipient) {

        // A session that exists but is not a gateway connection is reported as unknown.
        if (!recipient.getConnectionType().isGatewayClient()) {
            return sessionNotKnown(request.getSessionId());
        }

        // Send the command to the client
        ServiceWiring serviceWiring = recipient.getServiceWiring();
        // The command is sent asynchronously; the lock is held only while issuing it, not while
        // waiting for the reply.
        CompletableFuture<GatewayResponse> result =
            serviceWiring.getServiceLocator()
                         .obtainService(CommonServices.GATEWAY_REQUEST)
                         .sendCommand(request.getRequest(), UnaryOperator.identity());

        // Guard against unresponsive clients
        Cancellable scheduledTimeout =
            theSupervisor.scheduleTimeout(
                now -> result.cancel(true),
                TimeoutSupervisor.OUTBOUND_REQUEST_TIMEOUT,
                TimeUnit.MILLISECONDS);

        // The timeout cancels result after OUTBOUND_REQUEST_TIMEOUT milliseconds; whichever
        // completes result first, this handler cancels the timer, so a timely reply leaves no
        // pending timeout. The caller gets the derived stage, not result itself.
        return result.whenComplete(
            (response, ex) -> {
                scheduledTimeout.cancel();
                // Only successful replies are logged; failures and timeouts reach the caller
                // unchanged.
                if (ex == null) {
                    LOG.debug("Received response from gateway client {}", recipient);
                }
            });
    }

    /**
     * @return {@link ClientSessions}
     */
    protected final ClientSessions getClientSessions() {
        return theClientSessions;
    }

    /**
     * @return {@link GatewayClientFileStore}
     */
    protected final GatewayClientFileStore getFileStore() {
        return theFileStore;
    }

    /**
     * @param key the key
     * @return true, if the client with the given key has a registered session
     */
    protected final synchronized boolean hasRegisteredClient(GatewayClientKey key) {
        // Synchronized so it is usable outside the lock; registerClient and removeClient re-enter
        // the lock they already hold.
        return theGatewayClientSessions.hasRegisteredClient(key);
    }

    /**
     * Runs on the close listener's thread, so it takes the lock before updating the tracker.
     */
    private synchronized void onGatewayClientClosed(InternalClient client) {
        theGatewayClientSessions.clientClosed(client);
    }

    /**
     * A null or empty set means no filtering on that field; with both given a key must match both.
     * For keys (A,1), (A,2), (B,1): types {A} with ids {1} gives (A,1); types {A} alone gives
     * (A,1), (A,2); neither gives all three.
     */
    private Set<GatewayClientKey> filterClientKeys(Set<GatewayClientKey> clientKeys,
                                                   Set<String> types,
                                                   Set<String> ids) {
        Set<GatewayClientKey> filteredClientKeys = new HashSet<>();
        if (types != null && !types.isEmpty() ) {
            if (ids != null && !ids.isEmpty()) {
                for (GatewayClientKey clientKey: clientKeys) {
                    if (types.contains(clientKey.getType()) && ids.contains(clientKey.getId())) {
                        filteredClientKeys.add(clientKey);
                    }
                }
            }
            else {
                for (GatewayClientKey clientKey: clientKeys) {
                    if (types.contains(clientKey.getType())) {
                        filteredClientKeys.add(clientKey);
                    }
                }
            }
        }
        else {
            if (ids != null && !ids.isEmpty()) {
                for (GatewayClientKey clientKey: clientKeys) {
                    if (ids.contains(clientKey.getId())) {
                        filteredClientKeys.add(clientKey);
                    }
                }
            }
            else {
                filteredClientKeys.addAll(clientKeys);
            }
        }
        return filteredClientKeys;
    }
}
