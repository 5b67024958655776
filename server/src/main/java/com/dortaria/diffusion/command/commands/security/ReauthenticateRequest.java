package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.Credentials;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A request of a session to authenticate again, as a principal.
 */
@Immutable
public final class ReauthenticateRequest {

    private final String principal;
    private final Credentials credentials;
    private final Map<String, String> proposedSessionProperties;

    /**
     * Constructor.
     *
     * @param principal the principal
     * @param credentials the credentials
     * @param proposedSessionProperties the proposed session properties
     */
    public ReauthenticateRequest(String principal, Credentials credentials, Map<String, String> proposedSessionProperties) {
        this.principal = principal;
        this.credentials = credentials;
        this.proposedSessionProperties = proposedSessionProperties;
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
     * @return the proposed session properties
     */
    public Map<String, String> getProposedSessionProperties() {
        return proposedSessionProperties;
    }

    @Override
    public String toString() {
        return "ReauthenticateRequest[" + "principal=" + principal + ", " + "credentials=" + credentials + ", " + "proposedSessionProperties=" + proposedSessionProperties + ']';
    }
}
