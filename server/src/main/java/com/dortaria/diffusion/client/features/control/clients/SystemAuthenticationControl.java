package com.dortaria.diffusion.client.features.control.clients;

/**
 * The system authentication control feature.
 */
public interface SystemAuthenticationControl {

    /**
     * What to do with sessions that connect without a principal.
     */
    enum AnonymousConnectionAction {
        /** Allow them. */
        ALLOW,
        /** Deny them. */
        DENY,
        /** Leave the decision to the next authentication handler. */
        ABSTAIN
    }

    /**
     * The system authentication configuration.
     */
    interface SystemAuthenticationConfiguration {
    }

    /**
     * A principal known to the system authentication handler.
     */
    interface SystemPrincipal {
    }

    /**
     * How a session property proposed by a client is validated.
     */
    interface SessionPropertyValidation {
    }
}
