package com.dortaria.diffusion.clients.license;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;

/**
 * Checks new connections against the connection limits of the licence.
 */
public interface ConnectionLicenseChecks {

    /**
     * @param connectionType the type of the new connection
     * @return whether the licence permits one more connection of the type
     */
    boolean verifyConnectionPermitted(InternalConnectionType connectionType);
}
