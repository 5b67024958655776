package com.dortaria.diffusion.rest;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Represents a REST client from the server's point of view.
 */
@ThreadSafe
public final class RestClient implements Client {

    /**
     * The session id, which is unique for this session.
     */
    private final InternalSessionId sessionId;

    /**
     * The session principal assigned during authentication.
     */
    private final String principal;

    /**
     * Session properties map.
     */
    private final Map<String, String> sessionPropertiesMap;

    /**
     * Session roles assigned during authentication.
     */
    private final Set<String> roles;

    /**
     * RestClient manager that owns this RestClient.
     */
    private final RestClientManager restClientManager;

    /**
     * Metrics for the client. Access requires synchronization.
     */
    @GuardedBy("this")
    private SessionMetrics sessionMetrics;

    /**
     * The session token assigned to this rest client. Access is synchronized.
     */
    @GuardedBy("this")
    private SessionToken sessionToken;

    /**
     * The time of the most recent request that involved this client. Access is synchronized.
     */
    @GuardedBy("this")
    private Instant lastUsedTime;

    /**
     * Whether the session is connected.
     */
    private volatile boolean connected = true;

    /**
     * The session properties for this connected client (immutable).
     */
    private volatile SessionProperties sessionProperties = SessionIndex.EMPTY_SESSION_PROPERTIES;

    /**
     * Constructor RestClient.
     *
     * @param lastUsedTime the last request instant.
     * @param sessionPropertiesMap the session properties map, which must contain a non-null session id.
     * @param sessionMetrics initial metric values for the client (usually the current global metrics)
     * @param restClientManager The manager that owns this client.
     */
    RestClient(
        Instant lastUsedTime,
        Map<String, String> sessionPropertiesMap,
        SessionMetrics sessionMetrics,
        RestClientManager restClientManager) {

        // The session id, principal and roles are taken from the "$SessionId", "$Principal" and
        // "$Roles" entries. The assertion is checked only when assertions are enabled.
        final String sessionIdValue = sessionPropertiesMap.get("$SessionId");
        assert sessionIdValue != null : "sessionId is null in session properties";
        this.sessionId = SessionIdImpl.parseString(sessionIdValue);
        this.lastUsedTime = lastUsedTime;
        this.principal = sessionPropertiesMap.get("$Principal");
        // This is an unmodifiable view. Writes made later through the caller's map still show
        // through it.
        this.sessionPropertiesMap = Collections.unmodifiableMap(sessionPropertiesMap);
        this.roles = PropertyUtils.stringToSet(sessionPropertiesMap.get("$Roles"));
        this.sessionMetrics = sessionMetrics;

        this.restClientManager = restClientManager;
    }

    @Override
    public Map<String, Object> getJournableContext() {
        final Map<String, Object> journableContext = new HashMap<>();
        journableContext.put("name", "RESTService");
        journableContext.put("sessionId", sessionId.toString());
        journableContext.put("principal", principal);
        journableContext.put("connection_type", getConnectionType());
        return journableContext;
    }

    @Override
    public InternalConnectionType getConnectionType() {
        return InternalConnectionType.REST_CLIENT;
    }

    /**
     * Once disconnected, close returns false and does nothing. Otherwise the manager performs the
     * close, which includes calling disconnect.
     */
    @Override
    @GlobalPermissions(expression = "canModifySession()")
    public boolean close(ClientCloseReason reason, Throwable cause) {
        if (!connected) {
            return false;
        }
        restClientManager.closeRestClient(this, reason);
        return true;
    }

    /**
     * Marks the session as disconnected. Called when the REST client is closed.
     */
    void disconnect() {
        // The flag is volatile so isConnected and close see the change without taking the lock. It
        // is never set back to true.
        connected = false;
    }

    @Override
    public InternalSessionId getSessionId() {
        return sessionId;
    }

    @Override
    public String getPrincipal() {
        return principal;
    }

    @Override
    public synchronized SessionToken getSessionToken() {
        return sessionToken;
    }

    @Override
    public synchronized SessionToken replaceSessionToken(final SessionToken newToken) {
        // Replacement returns the previous token, which is null on the first assignment.
        assert newToken != null : "The session token should not be explicitly set to null";
        final SessionToken old = sessionToken;
        sessionToken = newToken;
        return old;
    }

    @Override
    public SessionProperties getSessionProperties() {
        return sessionProperties;
    }

    /**
     * Set the final session properties for this client.
     *
     * @param sessionProperties the session properties
     */
    void setSessionProperties(SessionProperties sessionProperties) {
        // The value is volatile. Until the manager sets it during registration, readers see
        // EMPTY_SESSION_PROPERTIES.
        this.sessionProperties = sessionProperties;
    }

    @Override
    public synchronized SessionMetrics getSessionMetrics() {
        return sessionMetrics;
    }

    @Override
    public synchronized SessionMetrics setSessionMetrics(final SessionMetrics metrics) {
        final SessionMetrics replaced = sessionMetrics;
        sessionMetrics = metrics;
        return replaced;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isAwaitingReconnection() {
        // A REST client has no connection to resume, so it is never awaiting reconnection.
        return false;
    }

    @Override
    public Set<String> getAssignedRoles() {
        return roles;
    }

    /**
     * @return the time of the most recent request that involved this client.
     */
    synchronized Instant getLastUsedTime() {
        return lastUsedTime;
    }

    /**
     * Updates the time of the most recent request that involved this client.
     *
     * @param now current time.
     */
    synchronized void updateLastUsedTime(Instant now) {
        this.lastUsedTime = now;
    }

    @Override
    public synchronized ClientInfo toClientInfo() {
        // This is synchronized so the token read here is consistent with replaceSessionToken. The
        // connection info is fixed: REST type, no capabilities, current protocol version and 0.
        return new ClientInfo(
            sessionToken,
            new ConnectionInfo(
                InternalConnectionType.REST_CLIENT,
                ConnectionCapabilities.NO_CAPABILITIES,
                ProtocolVersion.CURRENT_VERSION,
                0),
            sessionPropertiesMap);
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        return ProtocolVersion.CURRENT_VERSION;
    }

    /**
     * Returns the session properties of the client as a map.
     *
     * @return the session properties of the client.
     */
    Map<String, String> getSessionPropertiesMap() {
        return sessionPropertiesMap;
    }

    @Override
    public String toString() {
        return "RestClient{" +
            "sessionProperties=" + sessionPropertiesMap +
            ", lastUsedTime=" + lastUsedTime +
            '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RestClient)) {
            return false;
        }
        final RestClient that = (RestClient) o;
        // Equality and hash include lastUsedTime, so both change every time updateLastUsedTime
        // runs. A client must not be used as a hash key while requests can still update it.
        return Objects.equals(sessionId, that.sessionId) &&
            Objects.equals(lastUsedTime, that.lastUsedTime) &&
            Objects.equals(principal, that.principal) &&
            Objects.equals(sessionPropertiesMap, that.sessionPropertiesMap) &&
            Objects.equals(roles, that.roles);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionId, lastUsedTime, principal, sessionPropertiesMap, roles);
    }
}
