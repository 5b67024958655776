package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;

import net.jcip.annotations.Immutable;

/**
 * A request to a cluster member to remove the topics it owns that a selector selects, on behalf
 * of a principal.
 */
@Immutable
public final class RemoveOwnedTopicsRequest {

    private final AuthenticatedPrincipal authenticatedPrincipal;
    private final String selectorExpression;

    /**
     * Constructor.
     *
     * @param authenticatedPrincipal the principal the topics are removed for
     * @param selectorExpression the selector's expression
     */
    public RemoveOwnedTopicsRequest(AuthenticatedPrincipal authenticatedPrincipal, String selectorExpression) {
        this.authenticatedPrincipal = authenticatedPrincipal;
        this.selectorExpression = selectorExpression;
    }

    /**
     * @return the principal the topics are removed for
     */
    public AuthenticatedPrincipal getAuthenticatedPrincipal() {
        return authenticatedPrincipal;
    }

    /**
     * @return the selector's expression
     */
    public String getSelectorExpression() {
        return selectorExpression;
    }

    @Override
    public String toString() {
        return "RemoveOwnedTopicsRequest[" + authenticatedPrincipal + ", " + selectorExpression + ']';
    }
}
