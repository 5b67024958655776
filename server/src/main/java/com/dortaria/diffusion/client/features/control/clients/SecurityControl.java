package com.dortaria.diffusion.client.features.control.clients;

/**
 * The security control feature: roles and their permissions.
 */
public interface SecurityControl {

    /**
     * The security configuration.
     */
    interface SecurityConfiguration {
    }

    /**
     * A role.
     */
    interface Role {
    }
}
