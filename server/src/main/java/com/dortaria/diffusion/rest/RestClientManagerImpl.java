package com.dortaria.diffusion.rest;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.api.internal.connection.TransportType;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link RestClientManager}
 */
@ThreadSafe
public final class RestClientManagerImpl implements RestClientManager {

    private static final Logger LOG = LoggerFactory.getLogger(RestClientManagerImpl.class);

    /**
     * Connector name used in fixed session properties of REST Connector clients.
     */
    private static final String CONNECTOR_NAME = "REST Connector";

    /**
     * The interval in minutes to remove timed out session tokens from rest client map.
     */
    private static final long INTERVAL_IN_MINS_TO_REMOVE_TIMED_OUT_TOKENS = 5L;

    /**
     * The REST client context.
     */
    private final RestClientContext restClientContext;

    /**
     * The timeout duration for session tokens in milliseconds.
     */
    private final long sessionTokenTimeoutInMs;

    /**
     * The live {@link RestClient}s with their valid session tokens. When a session has timed out, the
     * {@link #closeRestClient(RestClient, ClientCloseReason)} will be invoked on the client and it will be removed from
     * this collection.
     */
    @GuardedBy("this")
    private final Map<String, RestClient> restClientMap = new HashMap<>();

    /**
     * Constructor.
     *
     * @param restClientContext The REST client context
     * @param sessionTokenTimeoutInMs session token time out duration in milliseconds
     */
    public RestClientManagerImpl(RestClientContext restClientContext,
                                 long sessionTokenTimeoutInMs) {
        // The cleanup task first runs five minutes after construction, then five minutes after
        // each run finishes.
        this.restClientContext = restClientContext;
        this.sessionTokenTimeoutInMs = sessionTokenTimeoutInMs;

        // schedules a periodic task on background thread pool to remove timed out tokens from {@link #restClientMap}
        scheduleCleanUpTask();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized RestClient authenticate(
        final String principal,
        final String password,
        final SessionId sessionId,
        final String remoteIPAddress,
        final Map<String, String> userSessionProperties) {

        // A null principal is treated as the empty string, and a null password as NO_CREDENTIALS.
        final String principalToUse = principal == null ? "" : principal;
        final Credentials credentials = password == null
            ? CredentialsImpl.NO_CREDENTIALS :
            CredentialsImpl.createPasswordCredentials(password);
        final CustomAuthCallback callback = new CustomAuthCallback();

        // Settable user properties are merged into the generated fixed properties before
        // authentication, so the authenticator sees the combined map.
        final Map<String, String> sessionProperties = createFixedSessionProperties(
            sessionId,
            remoteIPAddress,
            principalToUse,
            userSessionProperties);

        // throws AuthenticationException if authentication fails
        authenticate(principalToUse, credentials, sessionProperties, userSessionProperties, callback);

        // Properties granted by the authenticator are merged in after it allows the session and
        // before the client is built. The client therefore captures the final map.
        ServerPropertyUtils.updateSessionProperties(sessionProperties, callback.getAuthProperties());

        final RestClient restClient = new RestClient(
            Instant.now(),
            sessionProperties,
            restClientContext.getGlobalSessionMetrics(),
            this);

        // Registration stores the indexed properties on the client, raises the session-open event
        // and adds the client to the client sessions.
        registerRestClient(restClient, sessionProperties);

        // The map key is the token's string form. This is the same string that verify, get and
        // invalidate look up.
        restClientMap.put(restClient.getSessionToken().toString(), restClient);

        return restClient;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void verify(final String tokenString) {
        // The order of checks is: unknown token, timed out, then closed. Only a request that
        // passes all three refreshes the last-used time, which extends the session's life.
        final RestClient restClient = restClientMap.get(tokenString);
        if (restClient == null) {
            // if session token does not exist in the map as it may have timed out and
            // got removed by the scheduled cleanup task or invalidated by the client.
            throw new IllegalArgumentException("Unknown session token: " + tokenString);
        }

        if (hasTimedOut(restClient)) {
            // remove time out session (should not have anyway if the scheduled cleanup task was called
            // between when it was last found and now
            closeRestClient(restClient, ClientCloseReason.ABORTED);
            restClientMap.remove(tokenString);
            throw new IllegalArgumentException("Unknown session token: " + tokenString);
        }

        // if session has been closed by a control client, throw exception
        if (!restClient.isConnected()) {
            // A client closed by a control client stays in the map. Its last-used time is no
            // longer refreshed, so cleanup removes it after the timeout.
            throw new SessionClosedException();
        }

        restClient.updateLastUsedTime(Instant.now());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void invalidate(final String sessionToken) {
        // An unknown token is a no-op. A known one is removed from the map before its client is
        // closed.
        final RestClient restClient = restClientMap.remove(sessionToken);
        if(restClient != null) {
            closeRestClient(restClient, ClientCloseReason.ABORTED);
        }
    }

    @Override
    public synchronized RestClient get(String sessionToken) {
        return restClientMap.get(sessionToken);
    }

    @Override
    public synchronized void closeRestClient(RestClient restClient, ClientCloseReason closeReason) {
        // Closing notifies listeners, drops the client from the session index and marks it
        // disconnected. It does not touch restClientMap, so callers remove the entry themselves.
        LOG.debug("Closing REST client {} due to {} reason", restClient, closeReason);
        restClientContext.getSessionEventNotifier().onSessionClose(closeReason, restClient.getSessionProperties());
        restClientContext.getClientSessions().notifyClosed(restClient, closeReason);
        restClientContext.getSessionIndex().remove(restClient);
        restClient.disconnect();
    }

    /**
     * Registers a REST client.
     */
    private void registerRestClient(RestClient restClient, Map<String, String> sessionPropertiesMap) {
        final SessionProperties sessionProperties = restClientContext.getSessionIndex()
            .update(restClient, sessionPropertiesMap);
        restClient.setSessionProperties(sessionProperties);
        restClientContext.getSessionEventNotifier().onSessionOpen(sessionProperties);
        restClientContext.getClientSessions().put(restClient);
    }

    /**
     * Schedules a task to run every {@link #INTERVAL_IN_MINS_TO_REMOVE_TIMED_OUT_TOKENS} minutes to
     * clean up timed out session tokens from {@link #restClientMap}.
     */
    private void scheduleCleanUpTask() {
        LOG.trace("Starting REST Client cleanup service to remove timed out session tokens");
        restClientContext.getThreadPools().getBackgroundThreadPool().scheduleWithFixedDelay(
            this::cleanup,
            INTERVAL_IN_MINS_TO_REMOVE_TIMED_OUT_TOKENS,
            INTERVAL_IN_MINS_TO_REMOVE_TIMED_OUT_TOKENS,
            TimeUnit.MINUTES);
    }

    /**
     * Mutable and not thread safe
     */
    @NotThreadSafe
    static final class CustomAuthCallback implements AuthenticationManager.Callback {
        /**
         * The callback collects the granted properties. authenticated becomes true only in allow,
         * so deny, or no call at all, leaves it false.
         */
        private final Map<String, String> authProperties = new HashMap<>();
        private boolean authenticated = false;

        @Override
        public void allow(Map<String, String> properties) {
            LOG.debug("Authenticated with properties [{}]", properties);
            authProperties.putAll(properties);
            authenticated = true;
        }

        @Override
        public void deny() {
            // authenticated is already false
            LOG.debug("Authentication denied");
        }

        public Map<String, String> getAuthProperties() {
            return authProperties;
        }

        boolean isAuthenticated() {
            return authenticated;
        }
    }

    /**
     * Run periodically to close timed out REST clients and remove their session tokens from
     * {@link #restClientMap}.
     */
    private synchronized void cleanup() {
        // Removing through the values view also removes the token keys. Holding the lock keeps
        // verify and get from seeing a client that is closed but still mapped.
        restClientMap.values()
            .removeIf(restClient -> {
                if (hasTimedOut(restClient)) {
                    LOG.trace("Closing REST client {} with timed out session token", restClient);
                    closeRestClient(restClient, ClientCloseReason.ABORTED);
                    return true;
                }
                return false;
            });
    }

    /**
     * Checks if the session token of {@code restClient} has time out
     *
     * @param restClient the rest client to check
     * @return true if time out, false otherwise
     */
    private boolean hasTimedOut(RestClient restClient) {
        // The comparison is strict. With a 60000 ms timeout, 60000 ms idle still counts as live
        // and 60001 ms counts as timed out.
        return Duration.between(restClient.getLastUsedTime(), Instant.now())
            .toMillis() > sessionTokenTimeoutInMs;
    }

    /**
     * Attempts to authenticate
     *
     * @param principal the principal
     * @param credentials the credentials to authenticate with
     * @param fixedSessionProperties the fixed session properties
     * @param userSessionProperties the user session properties
     * @param callback listener for the result of the authentication attempt
     *
     * @throws AuthenticationException if fails to be authenticated.
     */
    private void authenticate(
        String principal,
        Credentials credentials,
        Map<String, String> fixedSessionProperties,
        Map<String, String> userSessionProperties,
        CustomAuthCallback callback) {
        restClientContext.getAuthenticationManager()
            .authenticate(
                principal,
                credentials,
                fixedSessionProperties,
                userSessionProperties,
                callback);

        // The result is read as soon as authenticate returns. A decision delivered later is
        // therefore treated as denied.
        if (!callback.isAuthenticated()) {
            throw new AuthenticationException();
        }
    }

    /**
     * Creates a set of session properties for the REST client from the generated fixed session properties
     * and the settable user session properties.
     *
     * @param sessionId the session id of the REST client
     * @param remoteIPAddress the remote ip address
     * @param principal the client's principal
     * @param userSessionProperties map of user session properties to be added to the fixed session properties
     * @return map of session properties
     */
    Map<String, String> createFixedSessionProperties(
        final SessionId sessionId,
        final String remoteIPAddress,
        final String principal,
        final Map<String, String> userSessionProperties) {

        final Map<String, String> fixedSessionProperties =
            restClientContext.getFixedSessionPropertiesGenerator().generate(
                principal,
                sessionId,
                remoteIPAddress,
                ClientType.REST,
                CONNECTOR_NAME,
                TransportType.OTHER,
                restClientContext.getGeoIpManager().getGeoIPData(remoteIPAddress));

        // update fixedSessionProperties with settable user session properties
        userSessionProperties.forEach((key, value) -> {
            // Only settable keys with non-null values are copied, and any other entries are
            // dropped without error. A copied user value overwrites a generated value with the
            // same key.
            if (ServerPropertyUtils.isSettableSessionProperty(key) && value != null) {
                fixedSessionProperties.put(key, value);
            }
        });
        return fixedSessionProperties;
    }

    /**
     * Returns a list of session tokens.
     *
     * @return session tokens of rest clients.
     */
    synchronized List<String> getSessionTokens() {
        // A copy is returned, so later changes to the map are not reflected in it.
        return new ArrayList<>(restClientMap.keySet());
    }
}
