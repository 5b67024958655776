package com.dortaria.diffusion.server.security.persistence.store.security;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.server.security.persistence.model.security.MutableSecurityModelImpl;
import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;
import com.dortaria.diffusion.server.security.persistence.store.AbstractUsageStore;

import java.util.Collections;

import net.jcip.annotations.Immutable;

/**
 * The fixed security model of a server that only serves usage collection:
 * the usage client role may view the server and its sessions.
 */
@Immutable
public final class UsageSecurityStore extends AbstractUsageStore<SecurityModel> implements UpdatableSecurityStore {

    /**
     * The role of the usage principal.
     */
    public static final String USAGE_CLIENT_ROLE = "USAGE_CLIENT";

    /**
     * Constructor.
     */
    public UsageSecurityStore() {
        super("Usage Security", usageModel());
    }

    private static SecurityModel usageModel() {
        final MutableSecurityModelImpl model = new MutableSecurityModelImpl();
        model.setRolesForAnonymousSessions(Collections.emptySet());
        model.setRolesForNamedSessions(Collections.emptySet());
        model.setPermissions(
            USAGE_CLIENT_ROLE,
            ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER, GlobalPermission.VIEW_SESSION));
        return model.toReadOnlyModel();
    }
}
