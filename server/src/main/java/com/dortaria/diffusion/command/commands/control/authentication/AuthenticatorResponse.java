package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.server.security.authentication.ClientAuthenticator;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * An authentication handler's decision on a session's authentication.
 */
@Immutable
public class AuthenticatorResponse {

    /**
     * The decisions.
     */
    public enum Decision {
        /** Authenticated, with properties for the session. */
        ALLOW_WITH_PROPERTIES,
        /** Authenticated. */
        ALLOW,
        /** No decision; the next handler decides. */
        ABSTAIN,
        /** Not authenticated. */
        DENY,
        /** The handler failed to decide. */
        FAIL
    }

    private final Decision decision;
    private final Map<String, String> properties;

    /**
     * Constructor.
     *
     * @param decision the decision
     * @param properties the properties for the session; empty unless the decision is
     *        {@link Decision#ALLOW_WITH_PROPERTIES}
     */
    public AuthenticatorResponse(Decision decision, Map<String, String> properties) {
        this.decision = decision;
        this.properties = Collections.unmodifiableMap(properties);
    }

    /**
     * @return the decision
     */
    public final Decision getDecision() {
        return decision;
    }

    /**
     * @return the properties for the session
     */
    public final Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Passes the decision to a callback.
     *
     * @param callback the callback
     */
    public final void apply(ClientAuthenticator.ClientCallback callback) {
        switch (decision) {
        case ALLOW_WITH_PROPERTIES:
            callback.allow(properties);
            break;
        case ALLOW:
            callback.allow();
            break;
        case ABSTAIN:
            callback.abstain();
            break;
        case DENY:
            callback.deny();
            break;
        default:
            callback.fail();
            break;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + decision + (properties.isEmpty() ? "" : " " + properties) + ']';
    }
}
