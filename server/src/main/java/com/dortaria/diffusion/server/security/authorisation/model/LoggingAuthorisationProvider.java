package com.dortaria.diffusion.server.security.authorisation.model;

import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

import net.jcip.annotations.Immutable;

/**
 * Provides the authorisation of the server: permissions from the security
 * model, with their results logged when debugging.
 */
@Immutable
public final class LoggingAuthorisationProvider extends ProviderAdapter {

    /**
     * @param permissionIndexes the permissions of each role
     * @return the authorisation
     */
    public Authorisation provide(PermissionIndexes permissionIndexes) {
        return LoggingAuthorisation.create(new AuthorisationImpl(permissionIndexes));
    }
}
