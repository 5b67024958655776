/*
 * Keeps the server's gateway client configurations in a map keyed by client key, mirrored to a
 * file store, and tracks the sessions connected for each key through a GatewayClientSessions.
 * Public operations are synchronized on this and return futures that are already complete. Map
 * changes go through putLocal, removeLocal and replaceLocal, which keep the file store in step. A
 * close listener passes ending sessions that carry a $GatewayType property to the session tracker.
 * Requests to a gateway client travel over that client's service wiring, with an outbound timeout
 * that cancels the pending result.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.Metrics;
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
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.gateway.Gateway.ConfigurationMode;
import com.dortaria.diffusion.gateway.Gateway.GatewayRegistrationException;
import com.dortaria.diffusion.gateway.Gateway.GatewayValidationResponse;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.replication.ReplaceableReplicableServices;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorBuilder;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorServices;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Gateway configuration.
 */
@ThreadSafe
public class GatewayServicesImpl implements GatewayServices, ReplaceableReplicableServices<GatewayClient> {

    /**
     * LOG.
     */
    private static final I18nLogger LOG = I18nLogger.getLogger(GatewayServicesImpl.class);

    /**
     * The file store.
     */
    private final GatewayClientFileStore theFileStore;

    /**
     * The client sessions.
     */
    private final ClientSessions theClientSessions;

    /**
     * The timeout supervisor.
     */
    private final TimeoutSupervisor theSupervisor;

    /**
     * The session metric collector services.
     */
    private final SessionMetricCollectorServices theSessionMetricCollectorServices;

    /**
     * The gateway clients.
     */
    @GuardedBy("this")
    private final Map<GatewayClientKey, GatewayClient> theClients;

    /**
     * The gateway client sessions.
     */
    @GuardedBy("this")
    private final GatewayClientSessions theGatewayClientSessions;

    /**
     * Constructor.
     *
     * @param fileStore the file store
     * @param clientSessions the client sessions
     * @param supervisor the timeout supervisor
     * @param sessionMetricCollectorServices the session metric collector services
     */
    public GatewayServicesImpl(
        final GatewayClientFileStore fileStore,
        final ClientSessions clientSessions,
        final TimeoutSupervisor supervisor,
        final SessionMetricCollectorServices sessionMetricCollectorServices) {
        // Uses a fresh GatewayClientSessionsImpl; the protected constructor lets a subclass supply
        // another tracker.
        this(
            fileStore,
            clientSessions,
            new GatewayClientSessionsImpl(),
            supervisor,
            sessionMetricCollectorServices);
    }

    /**
     * Constructor.
     *
     * @param fileStore the file store
     * @param clientSessions the client sessions
     * @param gatewayClients the gateway client sessions
     * @param supervisor the timeout supervisor
     * @param sessionMetricCollectorServices the session metric collector services
     */
    protected GatewayServicesImpl(
        GatewayClientFileStore fileStore,
        ClientSessions clientSessions,
        GatewayClientSessions gatewayClients,
        TimeoutSupervisor supervisor,
        SessionMetricCollectorServices sessionMetricCollectorServices
        ) {
        // A plain HashMap, so every access relies on the caller holding the monitor of this.
        theClients = new HashMap<>();
        theFileStore = fileStore;
        theClientSessions = clientSessions;
        theGatewayClientSessions = gatewayClients;
        theSupervisor = supervisor;
        theSessionMetricCollectorServices = sessionMetricCollectorServices;
        // Only sessions carrying a $GatewayType property are passed on, and onGatewayClientClosed
        // takes the monitor of this before it updates the tracker.
        clientSessions.addCloseListener(new Consumer<InternalClient>() {
            @Override
            public void accept(final InternalClient client) {
                if (client.getSessionProperties().getProperty("$GatewayType") != null) {
                    onGatewayClientClosed(client);
                }
            }
        });
    }

    @Override
    public final synchronized void start() {
        // Stored clients are put straight into the map; unlike putLocal, this writes nothing back
        // to the file store and creates no metric collector. A later restored client with the same
        // key replaces an earlier one.
        theFileStore.restore(
            gatewayClient -> theClients.put(gatewayClient.getKey(), gatewayClient)
        );
    }

    @Override
    public final void stop() {
        // Nothing to do
    }

    @Override
    public final synchronized List<GatewayClientKey> getClients() {
        // Copies the keys so the caller can iterate after the monitor is released.
        return new ArrayList<>(theClients.keySet());
    }

    @Override
    public synchronized CompletableFuture<GatewayValidationResponse> validateClient(
        final SessionDescription session,
        final GatewayClientKey clientKey,
        final ConfigurationMode configurationMode,
        final byte[] hash) {
        // With GatewayClientSessionsImpl, the first session to validate for a key becomes its
        // active session and fixes the mode and hash that later sessions must match.
        final GatewayValidationResponse response = theGatewayClientSessions.validateClient(
            session.getSessionId(),
            clientKey,
            configurationMode,
            hash
        );

        // The work is done synchronously, so the future is already complete.
        return CompletableFuture.completedFuture(response);
    }

    @Override
    public synchronized CompletableFuture<GatewayClientDetailList> getClientDetailList(
        final SessionDescription session,
        final GatewayClientDetailListRequest request) {

        // Null or empty types and ids mean no filtering on that part.
        final Set<GatewayClientKey> filteredClientKeys = filterClientKeys(theClients.keySet(), request.getTypes(), request.getIds());

        final List<GatewayClientDetail> gatewayClientDetailList = new ArrayList<>();
        filteredClientKeys.forEach(
            clientKey -> {
                // Details are null for a key that is configured but has no tracked sessions; such
                // a key is still listed, with null connection details.
                final GatewayClientDetails clientDetails = theGatewayClientSessions.getClientDetails(clientKey);
                // Session ids become strings, and the passive ids come from a copy, so the
                // tracker's own set is not handed out.
                final GatewayConnectedClientDetails connectedClientDetails =
                    clientDetails == null
                        ? null
                        : new GatewayConnectedClientDetails(
                            clientDetails.getActiveSessionId() == null ? null : clientDetails.getActiveSessionId().toString(),
                            clientDetails.getPassiveSessionIds().stream().map(SessionId::toString).collect(Collectors.toSet()),
                            clientDetails.getConfigurationMode()
                        );
                // A new key is built from the type and id instead of passing on the map's key
                // object.
                gatewayClientDetailList.add(
                    new GatewayClientDetail(new GatewayClientKey(clientKey.getType(), clientKey.getId()), connectedClientDetails)
                );
            });

        return CompletableFuture.completedFuture(new GatewayClientDetailList(gatewayClientDetailList));
    }

    @Override
    public synchronized CompletableFuture<GatewayRegistrationResponse> registerClient(
        final SessionDescription session,
        final GatewayClient client) {
        final GatewayRegistrationResponse response;
        final GatewayClientKey key = client.getKey();
        // A key that already has a registered session is refused, and the existing registration is
        // left unchanged.
        if (hasRegisteredClient(key)) {
            response = new GatewayRegistrationResponse(GatewayRegistrationException.ErrorCode.DUPLICATE_CLIENT_REGISTRATION);
        } else {
            GatewayClient registeredClient;
            // A configured client replaces any stored one. An unconfigured client is stored only
            // for a new key; otherwise the stored client is returned, for example the empty client
            // made by createClientIfNotKnown.
            if (client.isConfigured()) {
                putLocal(client);
                registeredClient = client;
            } else {
                final GatewayClient currentClient = getClient(key);
                if (currentClient == null) {
                    putLocal(client);
                    registeredClient = client;
                } else {
                    registeredClient = currentClient;
                }
            }
            // With GatewayClientSessionsImpl, this session becomes the active, registered one for
            // the key, even if another session validated first.
            registerClientSession(key, session.getSessionId());
            // The response carries whichever client is now stored for the key.
            response = new GatewayRegistrationResponse(registeredClient);
        }

        return CompletableFuture.completedFuture(response);
    }

    /**
     * Register the session.
     *
     * @param clientKey the client key
     * @param sessionId the session id
     */
    protected final void registerClientSession(final GatewayClientKey clientKey, final InternalSessionId sessionId) {
        // Not synchronized itself; the caller in this class, registerClient, already holds the
        // monitor of this.
        theGatewayClientSessions.registerClient(clientKey, sessionId);
    }

    @Override
    public synchronized CompletableFuture<Void> createClientIfNotKnown(
        final SessionDescription session,
        final GatewayClientKey key) {
        // An existing client, configured or not, is left as it is.
        if (!hasClient(key)) {
            putLocal(createEmptyClient(key));
        }

        return CompletableFuture.completedFuture(null);
    }

    @Override
    public synchronized CompletableFuture<Void> saveClientConfiguration(
        final SessionDescription session,
        final GatewayClient client) {
        // Overwrites any stored client with the same key, both in the map and in the file store.
        putLocal(client);
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Creates an empty gateway client.
     *
     * @param key the client key
     * @return the client
     */
    protected static final GatewayClient createEmptyClient(final GatewayClientKey key) {
        return new GatewayClient(key, "", "");
    }

    /**
     * Get the client.
     *
     * @param key the gateway client key
     * @return the gateway client
     */
    protected final GatewayClient getClient(final GatewayClientKey key) {
        // Returns null for an unknown key. It reads the unsynchronized map, so callers must hold
        // the monitor of this.
        return theClients.get(key);
    }

    /**
     * @param key the gateway client
     * @return if client is known
     */
    protected final boolean hasClient(final GatewayClientKey key) {
        return theClients.containsKey(key);
    }

    /**
     * Put a client.
     *
     * @param client the client data
     */
    protected final void putLocal(final GatewayClient client) {
        // The map and the file store are updated together; the metric collector is created on any
        // store while it is absent.
        theClients.put(client.getKey(), client);
        theFileStore.add(client);
        createMetricCollectorIfAbsent();
    }

    private void createMetricCollectorIfAbsent()
    {
        // The collector is looked up by name, so while one exists no second one is created.
        if (theSessionMetricCollectorServices.hasCollector("$GatewaySessionMetricCollector"))
        {
            return;
        }

        // Groups gateway sessions by their $GatewayType and $GatewayId properties and exports them
        // to Prometheus; the filter string selects sessions that have a $GatewayType property.
        Metrics.SessionMetricCollector collector = new SessionMetricCollectorBuilder()
            .exportToPrometheus(true)
            .groupByProperties(Arrays.asList("$GatewayType", "$GatewayId"))
            .create("$GatewaySessionMetricCollector", "has $GatewayType");

        // The put runs with no authenticated principal, and the previous one is restored when the
        // try block exits, so the caller's principal is not used for it.
        try(CurrentPrincipal.RestoreAuthentication ra = CurrentPrincipal.withNoAuthenticatedPrincipal())
        {
            theSessionMetricCollectorServices.put(null, collector);
        }
    }

    @Override
    public synchronized CompletableFuture<Void> removeClient(
        final SessionDescription session,
        final GatewayClientKey key) {
        // A key with a registered session is kept, yet the future still completes normally, so the
        // caller gets no sign that the removal was skipped.
        if (!hasRegisteredClient(key)) {
            removeLocal(key);
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Remove the client.
     *
     * @param key the gateway client
     */
    @GuardedBy("caller")
    /*package*/ final void removeLocal(final GatewayClientKey key) {
        // The file store entry, keyed by the key's string form, is removed only when the key was
        // present in the map.
        if (theClients.remove(key) != null) {
            theFileStore.remove(key.toStringKey());
        }
    }

    @Override
    public final synchronized void removeLocal(final String name) {
        // Parses the name into a key and removes it while holding the monitor of this.
        removeLocal(GatewayClientKey.fromString(name));
    }

    @Override
    public final synchronized void replaceLocal(final GatewayClient client) {
        // compute always stores the new client. The file store is rewritten only when the stored
        // client differs by equals, and added to when the key is new; replacing with an equal
        // client leaves the file store untouched.
        theClients.compute(client.getKey(), (k, v) -> {
            if (v != null) {
                if (!v.equals(client)) {
                    theFileStore.remove(k.toStringKey());
                    theFileStore.add(client);
                }
            } else {
                theFileStore.add(client);
            }
            return client;
        });
    }

    @Override
    public synchronized void sendToGatewayClient(
        final GatewayClientRequest request,
        final CommandService.ServiceCallback<GatewayResponse> callback) {
        // A null recipient means this server has no such session, and the callback fails with
        // NO_SUCH_SESSION.
        final InternalSessionId sessionId = request.getSessionId();
        final InternalClient recipient = theClientSessions.getInternalClientUnchecked(sessionId);
        if (recipient == null) {
            sessionNotKnown(sessionId, callback);
        } else {
            sendToLocalGatewayClient(request, callback, recipient);
        }
    }

    /**
     * Fail the callback because the session id is not known to this gateway.
     *
     * @param sessionId the session id
     * @param callback the call back
     */
    protected final static void sessionNotKnown(
        final InternalSessionId sessionId,
        final CommandService.ServiceCallback<GatewayResponse> callback) {

        // The failure is logged only at debug level and reported to the caller as NO_SUCH_SESSION.
        final String message = "Gateway client session " + sessionId + " is not known";
        LOG.debug(message);
        callback.fail(ErrorReason.NO_SUCH_SESSION, message);
    }

    @Override
    public final synchronized void sendToLocalGatewayClient(
        final GatewayClientRequest request,
        final CommandService.ServiceCallback<GatewayResponse> callback,
        final InternalClient recipient) {
        // A session that exists but is not a gateway connection gets the same failure as an
        // unknown one, so callers cannot tell the two apart.
        if (!recipient.getConnectionType().isGatewayClient()) {
            sessionNotKnown(request.getSessionId(), callback);
        } else {
            final ServiceWiring serviceWiring = recipient.getServiceWiring();
            // Sends the inner request over the recipient's own service wiring; the identity
            // operator leaves the response unchanged.
            final CompletableFuture<GatewayResponse> result =
                serviceWiring.getServiceLocator()
                             .obtainService(CommonServices.GATEWAY_REQUEST)
                             .sendCommand(request.getRequest(), UnaryOperator.identity());

            // When the timeout fires it cancels the pending future, so the bound callback
            // completes with a cancellation if no response arrives in time. The duration is read
            // in milliseconds.
            final Cancellable scheduledTimeout = theSupervisor.scheduleTimeout(
                now -> result.cancel(true),
                TimeoutSupervisor.OUTBOUND_REQUEST_TIMEOUT,
                TimeUnit.MILLISECONDS);

            // When the bound result completes, whether by response, error or cancellation, the
            // scheduled timeout is cancelled; only successful responses are logged.
            callback.bind(result)
                    .whenComplete((response, ex) -> {
                        scheduledTimeout.cancel();
                        if (ex == null) {
                            LOG.debug("Received response from gateway client {}", recipient);
                        }
                    });
        }
    }

    /**
     * @return the client sessions.
     */
    protected final ClientSessions getClientSessions() {
        return theClientSessions;
    }

    /**
     * @return the gateway file store.
     */
    protected final GatewayClientFileStore getFileStore() {
        return theFileStore;
    }

    /**
     * @param clientKey the client key
     * @return if the client is registered
     */
    protected final synchronized boolean hasRegisteredClient(final GatewayClientKey clientKey) {
        // Synchronized and reentrant, so registerClient and removeClient can call it while they
        // already hold the monitor.
        return theGatewayClientSessions.hasRegisteredClient(clientKey);
    }

    /**
     * On client closed.
     *
     * @param client the client
     */
    private synchronized void onGatewayClientClosed(final InternalClient client) {
        // Runs on the close listener's thread; taking the monitor orders it with the validate and
        // register calls on the same tracker.
        theGatewayClientSessions.clientClosed(client);
    }

    /**
     * @param clientKeys the client keys
     * @param types the types
     * @param ids the ids
     * @return the filtered set
     */
    private Set<GatewayClientKey> filterClientKeys(
        final Set<GatewayClientKey> clientKeys,
        final Set<String> types,
        final Set<String> ids) {
        // Builds a new set and leaves the input unchanged; types and ids both apply when both are
        // non-empty. Example: types {A} and ids {1} keep A/1 but not A/2 or B/1; empty ids with
        // types {A} keep A/1 and A/2; null or empty for both keep every key.
        final Set<GatewayClientKey> filteredClientKeys = new HashSet<>();

        if (types != null && !types.isEmpty()) {
            if (ids != null && !ids.isEmpty()) {
                for (final GatewayClientKey clientKey : clientKeys) {
                    if (types.contains(clientKey.getType()) && ids.contains(clientKey.getId())) {
                        filteredClientKeys.add(clientKey);
                    }
                }
            } else {
                for (final GatewayClientKey clientKey : clientKeys) {
                    if (types.contains(clientKey.getType())) {
                        filteredClientKeys.add(clientKey);
                    }
                }
            }
        } else {
            if (ids != null && !ids.isEmpty()) {
                for (final GatewayClientKey clientKey : clientKeys) {
                    if (ids.contains(clientKey.getId())) {
                        filteredClientKeys.add(clientKey);
                    }
                }
            } else {
                filteredClientKeys.addAll(clientKeys);
            }
        }

        return filteredClientKeys;
    }
}
