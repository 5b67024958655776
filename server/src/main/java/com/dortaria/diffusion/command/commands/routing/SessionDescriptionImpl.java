/*
 * Holds the principal, roles, connection type, protocol version and session id describing a
 * session, with value-based equality and a journal context. Every field is set once in the
 * constructor and returned as is, and the roles set is stored as passed.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Session description implementation
 */
@Immutable
public final class SessionDescriptionImpl implements SessionDescription {

    private final String principal;
    private final Set<String> roles;
    private final InternalConnectionType connectionType;
    private final ProtocolVersion protocolVersion;
    private final InternalSessionId sessionId;

    /**
     * constructor.
     *
     * @param principal authenticated identity
     * @param roles authorised roles
     * @param connectionType connection details
     * @param protocolVersion the protocol version.
     * @param sessionId the session id.
     */
    public SessionDescriptionImpl(String principal,
            Set<String> roles,
            InternalConnectionType connectionType,
            ProtocolVersion protocolVersion,
            InternalSessionId sessionId) {
        // Nothing is checked for null here, but equals, hashCode and getJournableContext
        // dereference these fields, so callers must pass non-null values.
        this.principal = principal;
        this.roles = roles;
        this.connectionType = connectionType;
        this.protocolVersion = protocolVersion;
        this.sessionId = sessionId;
    }

    @Override
    public String getPrincipal() {
        return principal;
    }

    @Override
    public Set<String> getAssignedRoles() {
        return roles;
    }

    @Override
    public InternalConnectionType getConnectionType() {
        return connectionType;
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public InternalSessionId getSessionId() {
        return sessionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SessionDescriptionImpl that = (SessionDescriptionImpl) o;

        // Equal only when all five fields match; connection type and protocol version are compared
        // by reference, the other three by equals.
        return connectionType == that.connectionType
                && protocolVersion == that.protocolVersion
                && principal.equals(that.principal)
                && roles.equals(that.roles)
                && sessionId.equals(that.sessionId);
    }

    @Override
    public int hashCode() {
        // Combines the same five fields as equals, each step multiplying by 31, so equal
        // descriptions always give equal hashes.
        int result = principal.hashCode();
        result = 31 * result + roles.hashCode();
        result = 31 * result + connectionType.hashCode();
        result = 31 * result + protocolVersion.hashCode();
        result = 31 * result + sessionId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "SessionDescription["
                + sessionId + ' '
                + principal + ' '
                + roles + ' '
                + connectionType + ' '
                + protocolVersion
                + ']';
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // Builds a new mutable map on each call. The forwarded flag is always true for this class,
        // and the protocol is recorded in its byte form rather than as the version object.
        final Map<String, Object> journableContext = new HashMap<>();
        journableContext.put("forwarded", Boolean.TRUE);
        journableContext.put("id", sessionId.toString());
        journableContext.put("principal", principal);
        journableContext.put("connection_type", getConnectionType());
        journableContext.put("protocol", getProtocolVersion().asByte());
        return journableContext;
    }
}
