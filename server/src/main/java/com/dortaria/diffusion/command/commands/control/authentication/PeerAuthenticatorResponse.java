package com.dortaria.diffusion.command.commands.control.authentication;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A cluster peer's authentication handler's decision on a session's authentication.
 */
@Immutable
public final class PeerAuthenticatorResponse extends AuthenticatorResponse {

    /** Authenticated, without properties. */
    public static final PeerAuthenticatorResponse ALLOW_NO_PROPERTIES = new PeerAuthenticatorResponse(Decision.ALLOW);

    /** No decision. */
    public static final PeerAuthenticatorResponse ABSTAIN = new PeerAuthenticatorResponse(Decision.ABSTAIN);

    /** Not authenticated. */
    public static final PeerAuthenticatorResponse DENY = new PeerAuthenticatorResponse(Decision.DENY);

    /** The handler failed to decide. */
    public static final PeerAuthenticatorResponse FAIL = new PeerAuthenticatorResponse(Decision.FAIL);

    /**
     * Constructor.
     *
     * @param decision the decision
     * @param properties the properties for the session
     */
    public PeerAuthenticatorResponse(Decision decision, Map<String, String> properties) {
        super(decision, properties);
    }

    private PeerAuthenticatorResponse(Decision decision) {
        this(decision, Collections.emptyMap());
    }

    /**
     * @param properties the properties for the session
     * @return a decision to authenticate, with properties
     */
    public static PeerAuthenticatorResponse allow(Map<String, String> properties) {
        return new PeerAuthenticatorResponse(Decision.ALLOW_WITH_PROPERTIES, properties);
    }
}
