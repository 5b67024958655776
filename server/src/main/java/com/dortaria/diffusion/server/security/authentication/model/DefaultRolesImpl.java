package com.dortaria.diffusion.server.security.authentication.model;

import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStore;

import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * The default roles of the current security model: those for anonymous
 * sessions or those for named sessions.
 */
@ThreadSafe
public final class DefaultRolesImpl implements DefaultRoles {

    private final SecurityStore securityStore;

    /**
     * Constructor.
     *
     * @param securityStore the security store
     */
    public DefaultRolesImpl(SecurityStore securityStore) {
        this.securityStore = securityStore;
    }

    @Override
    public Set<String> forPrincipal(String principal) {
        final SecurityModel model = securityStore.getModel();
        return principal == null || principal.isEmpty() ?
            model.getDefaultAnonymousRoles() :
            model.getDefaultNamedRoles();
    }
}
