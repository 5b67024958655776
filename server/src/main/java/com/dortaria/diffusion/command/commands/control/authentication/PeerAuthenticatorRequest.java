package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.client.types.Credentials;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A request to a cluster peer to have one of its authentication handlers decide on a session's authentication.
 */
@Immutable
public final class PeerAuthenticatorRequest {

    private final String handlerName;
    private final String principal;
    private final Credentials credentials;
    private final Map<String, String> sessionProperties;
    private final Map<String, String> proposedProperties;

    /**
     * Constructor.
     *
     * @param handlerName the handler name
     * @param principal the principal
     * @param credentials the credentials
     * @param sessionProperties the session properties
     * @param proposedProperties the proposed properties
     */
    public PeerAuthenticatorRequest(String handlerName, String principal, Credentials credentials, Map<String, String> sessionProperties, Map<String, String> proposedProperties) {
        this.handlerName = handlerName;
        this.principal = principal;
        this.credentials = credentials;
        this.sessionProperties = sessionProperties;
        this.proposedProperties = proposedProperties;
    }

    /**
     * @return the handler name
     */
    public String getHandlerName() {
        return handlerName;
    }

    /**
     * @return the principal
     */
    public String getPrincipal() {
        return principal;
    }

    /**
     * @return the credentials
     */
    public Credentials getCredentials() {
        return credentials;
    }

    /**
     * @return the session properties
     */
    public Map<String, String> getSessionProperties() {
        return sessionProperties;
    }

    /**
     * @return the proposed properties
     */
    public Map<String, String> getProposedProperties() {
        return proposedProperties;
    }

    @Override
    public String toString() {
        return "PeerAuthenticatorRequest[" + "handlerName=" + handlerName + ", " + "principal=" + principal + ", " + "credentials=" + credentials + ", " + "sessionProperties=" + sessionProperties + ", " + "proposedProperties=" + proposedProperties + ']';
    }
}
