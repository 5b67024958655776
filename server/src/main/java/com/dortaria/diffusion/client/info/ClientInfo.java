package com.dortaria.diffusion.client.info;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * What a server keeps of a client session so that it can be recovered: its token, its
 * connection and its properties.
 */
@Immutable
public final class ClientInfo {

    private final SessionToken theSessionToken;
    private final ConnectionInfo theConnectionInfo;
    private final Map<String, String> theSessionProperties;

    /**
     * Constructor.
     *
     * @param sessionToken the session token
     * @param connectionInfo the connection
     * @param sessionProperties the session properties, copied
     */
    public ClientInfo(
        SessionToken sessionToken,
        ConnectionInfo connectionInfo,
        Map<String, String> sessionProperties) {
        theSessionToken = sessionToken;
        theConnectionInfo = connectionInfo;
        theSessionProperties = Map.copyOf(sessionProperties);
    }

    /**
     * @return the session token
     */
    public SessionToken getSessionToken() {
        return theSessionToken;
    }

    /**
     * @return the connection
     */
    public ConnectionInfo getConnectionInfo() {
        return theConnectionInfo;
    }

    /**
     * @return the session properties
     */
    public Map<String, String> getSessionProperties() {
        return theSessionProperties;
    }

    /**
     * @return the session id, from the {@code $SessionId} property
     */
    public InternalSessionId getSessionId() {
        return SessionIdImpl.parseString(theSessionProperties.get("$SessionId"));
    }

    @Override
    public String toString() {
        return "ClientInfo[" + theSessionProperties.get("$SessionId") + ", " + theConnectionInfo + "]";
    }
}
