package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.Credentials;

import net.jcip.annotations.Immutable;

/**
 * A request of a session to change its principal.
 */
@Immutable
public final class ChangePrincipalRequest {

    private final String principal;
    private final Credentials credentials;

    /**
     * Constructor.
     *
     * @param principal the principal
     * @param credentials the credentials
     */
    public ChangePrincipalRequest(String principal, Credentials credentials) {
        this.principal = principal;
        this.credentials = credentials;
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

    @Override
    public String toString() {
        return "ChangePrincipalRequest[" + "principal=" + principal + ", " + "credentials=" + credentials + ']';
    }
}
