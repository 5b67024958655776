/*
 * Keeps the live REST sessions in a map keyed by session token string. It creates a session on
 * successful authentication, checks and refreshes it on each request, and closes any session idle
 * for longer than the configured timeout. authenticate builds the session properties, runs the
 * authentication manager with a recording callback, registers the new client with the session
 * index, event notifier and client sessions, then stores it under its token. A background task
 * started by the constructor sweeps timed-out clients. authenticate, verify, invalidate, get and
 * the sweep all synchronize on this instance, so they never interleave.
 */
package com.dortaria.diffusion.rest;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.api.internal.connection.TransportType;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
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
 * {@link com.dortaria.diffusion.server.session REST} based implementation of {@link RestClientManager}.
 *
 */
@ThreadSafe
public final class RestClientManagerImpl implements RestClientManager {

    private static final Logger LOG = LoggerFactory.getLogger(RestClientManagerImpl.class);

    private static final String CONNECTOR_NAME = "REST Connector";

    /**
     * Used as both the first delay and the gap between cleanup sweeps, in minutes, so a client
     * that no request touches can outlive its timeout by up to this long.
     */
    private static final long INTERVAL_IN_MINS_TO_REMOVE_TIMED_OUT_TOKENS = 5;

    private final RestClientContext restClientContext;
    private final long sessionTokenTimeoutInMs;

    /**
     * Entries leave this map only through verify on a timed-out token, through invalidate, or
     * through the cleanup sweep.
     */
    @GuardedBy("this")
    private final Map<String, RestClient> restClientMap = new HashMap<>();

    /**
     * Construct a {@link RestClientManagerImpl}.
     *
     * @param restClientContext the {@link RestClient} context to setup dependencies.
     * @param sessionTokenTimeoutInMs the session timeout in milliseconds.
     */
    public RestClientManagerImpl(RestClientContext restClientContext, long sessionTokenTimeoutInMs) {
        this.restClientContext = restClientContext;
        this.sessionTokenTimeoutInMs = sessionTokenTimeoutInMs;
        scheduleCleanUpTask();
    }

    /**
     * {@inheritDoc}
     * <p>
     * A new session is opened and added to the state holder.
     */
    @Override
    public synchronized RestClient authenticate(
            String principal,
            String password,
            SessionId sessionId,
            String remoteAddress,
            Map<String, String> userSessionProperties) {
        // A null principal from an anonymous login becomes the empty string and a null password
        // becomes NO_CREDENTIALS, so nulls are not passed on for these two.
        String principalToUse = principal == null ? "" : principal;
        Credentials credentials = password == null
            ? CredentialsImpl.NO_CREDENTIALS
            : CredentialsImpl.createPasswordCredentials(password);
        CustomAuthCallback callback = new CustomAuthCallback();
        Map<String, String> sessionProperties = createFixedSessionProperties(
            sessionId,
            remoteAddress,
            principalToUse,
            userSessionProperties);
        // Throws AuthenticationException unless the callback was allowed; this happens before any
        // RestClient exists, so a failed login registers nothing and leaves the map unchanged.
        authenticate(
            principalToUse,
            credentials,
            sessionProperties,
            userSessionProperties,
            callback);
        // Properties recorded by the callback's allow are applied to the session properties before
        // the client is built from them.
        ServerPropertyUtils.updateSessionProperties(sessionProperties, callback.getAuthProperties());

        // Create and register rest client
        RestClient restClient = new RestClient(
            Instant.now(),
            sessionProperties,
            restClientContext.getGlobalSessionMetrics(),
            this);
        // Registration comes before the map put, so by the time the token can be found through
        // get, the client already carries the indexed SessionProperties and has been announced as
        // opened.
        registerRestClient(restClient, sessionProperties);
        restClientMap.put(restClient.getSessionToken().toString(), restClient);
        return restClient;
    }

    @Override
    public synchronized void verify(String tokenString) {
        RestClient restClient = restClientMap.get(tokenString);
        // A token that was never issued, or was already removed, is reported as
        // IllegalArgumentException, which CommandRestService turns into UNKNOWN_SESSION_TOKEN.
        if (restClient == null) {
            throw new IllegalArgumentException("Unknown session token: " + tokenString);
        }

        // An expired token is closed and dropped on the spot, then reported exactly like an
        // unknown one, so callers cannot tell expiry from a bad token.
        if (hasTimedOut(restClient)) {
            closeRestClient(restClient, ClientControl.CloseReason.ABORTED);
            restClientMap.remove(tokenString);
            throw new IllegalArgumentException("Unknown session token: " + tokenString);
        }

        // A client that was disconnected in some other way stays in the map and produces
        // SessionClosedException instead of being removed here.
        if (!restClient.isConnected()) {
            throw new SessionClosedException();
        }

        // Refreshing the last-used time makes the timeout a sliding idle limit: each successful
        // verify restarts the countdown.
        restClient.updateLastUsedTime(Instant.now());
    }

    @Override
    public synchronized void invalidate(String sessionToken) {
        // The entry is removed before the client is closed, so a second invalidate for the same
        // token finds nothing and does not close the client twice.
        RestClient restClient = restClientMap.remove(sessionToken);
        if (restClient != null) {
            closeRestClient(restClient, ClientControl.CloseReason.ABORTED);
        }
    }

    @Override
    public synchronized RestClient get(String sessionToken) {
        return restClientMap.get(sessionToken);
    }

    @Override
    public synchronized void closeRestClient(RestClient restClient, ClientControl.CloseReason closeReason) {
        LOG.debug("Closing REST client {} due to {} reason", restClient, closeReason);

        // Order of steps: notify listeners, then the client sessions, then drop the client from
        // the session index, and disconnect it last. This method does not touch restClientMap, so
        // callers remove the entry themselves.
        restClientContext.getSessionEventNotifier()
            .onSessionClose(closeReason, restClient.getSessionProperties());
        restClientContext.getClientSessions().notifyClosed(restClient, closeReason);
        restClientContext.getSessionIndex().remove(restClient);

        restClient.disconnect();
    }

    private void registerRestClient(RestClient restClient, Map<String, String> sessionPropertiesMap) {
        // The session index returns the SessionProperties object that is stored on the client, and
        // the open event and client-sessions registration then see that same object.
        SessionProperties sessionProperties = restClientContext.getSessionIndex().update(
            restClient,
            sessionPropertiesMap);
        restClient.setSessionProperties(sessionProperties);
        restClientContext.getSessionEventNotifier()
            .onSessionOpen(sessionProperties);
        restClientContext.getClientSessions().put(restClient);
    }

    private void scheduleCleanUpTask() {
        LOG.trace("Starting REST Client cleanup service to remove timed out session tokens");
        restClientContext.getThreadPools().getBackgroundThreadPool()
            .scheduleWithFixedDelay(
                this::cleanup,
                INTERVAL_IN_MINS_TO_REMOVE_TIMED_OUT_TOKENS,
                INTERVAL_IN_MINS_TO_REMOVE_TIMED_OUT_TOKENS,
                TimeUnit.MINUTES);
    }

    /**
     * Simple implementation of {@link AuthenticationManager.Callback} that records
     * the outcome of the authentication process.
     *
     */
    @NotThreadSafe
    static final class CustomAuthCallback implements AuthenticationManager.Callback {
        /**
         * Collects the properties passed to allow and stays empty when only deny is called.
         */
        private final Map<String, String> authProperties = new HashMap<>();

        /**
         * Starts false, so a callback that receives neither allow nor deny counts as a failed
         * login.
         */
        private boolean authenticated = false;

        @Override
        public void allow(Map<String, String> properties) {
            LOG.debug("Authenticated with properties [{}]", properties);
            authProperties.putAll(properties);
            authenticated = true;
        }

        @Override
        public void deny() {
            LOG.debug("Authentication denied");
        }

        /**
         * Extract the properties supplied on successful authentication.
         *
         * @return the authentication properties
         */
        public Map<String, String> getAuthProperties() {
            return authProperties;
        }

        /**
         * Check if we are authenticated.
         *
         * @return true if the user is authenticated
         */
        boolean isAuthenticated() {
            return authenticated;
        }
    }

    private synchronized void cleanup() {
        // removeIf on the values view deletes map entries directly. closeRestClient re-enters the
        // lock this sweep already holds.
        restClientMap.values().removeIf(restClient -> {
            if (hasTimedOut(restClient)) {
                LOG.trace("Closing REST client {} with timed out session token", restClient);
                closeRestClient(restClient, ClientControl.CloseReason.ABORTED);
                return true;
            }
            return false;
        });
    }

    private boolean hasTimedOut(RestClient restClient) {
        // The test is strictly greater: with a 60000 ms timeout, a client last used 60000 ms ago
        // is still valid, and one used 60001 ms ago has timed out.
        return Duration.between(restClient.getLastUsedTime(), Instant.now()).toMillis() > sessionTokenTimeoutInMs;
    }

    private void authenticate(String principal,
                              Credentials credentials,
                              Map<String, String> fixedSessionProperties,
                              Map<String, String> userSessionProperties,
                              CustomAuthCallback callback) {
        restClientContext.getAuthenticationManager().authenticate(
            principal,
            credentials,
            fixedSessionProperties,
            userSessionProperties,
            callback);
        // The outcome is read right after the call returns, so this relies on allow or deny having
        // been called by then.
        if (!callback.isAuthenticated()) {
            throw new AuthenticationException();
        }
    }

    /* package */ Map<String, String> createFixedSessionProperties(
        SessionId sessionId,
        String remoteAddress,
        String principal,
        Map<String, String> userSessionProperties) {
        Map<String, String> fixedSessionProperties = restClientContext.getFixedSessionPropertiesGenerator().generate(
            principal,
            sessionId,
            remoteAddress,
            ClientType.REST,
            CONNECTOR_NAME,
            TransportType.OTHER,
            restClientContext.getGeoIpManager().getGeoIPData(remoteAddress));

        // Only include setter properties.
        userSessionProperties.forEach((key, value) -> {
            // Only keys accepted by isSettableSessionProperty and with non-null values are copied,
            // and they overwrite any generated entry with the same key; all other user properties
            // are dropped here.
            if (ServerPropertyUtils.isSettableSessionProperty(key) && value != null) {
                fixedSessionProperties.put(key, value);
            }
        });
        return fixedSessionProperties;
    }

    /* package */ List<String> getSessionTokens() {
        // Returns a new list, so callers can iterate over it or change it without affecting the
        // map.
        return new ArrayList<>(restClientMap.keySet());
    }
}
