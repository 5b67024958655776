/*
 * Re-authenticates a session under a new principal. It copies the session's current properties,
 * sets the new principal and its default roles in the copy, and passes the copy with the
 * credentials to the authentication manager. On allow, the callback merges the handler's
 * properties into the copy, applies it to the session and reports acceptance. On deny, it only
 * reports rejection, and the session is left unchanged.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.server.security.authentication.model.DefaultRoles;
import com.dortaria.diffusion.utils.PropertyUtils;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Authenticates a new principal for a session with the authentication
 * handlers, as for a new connection, and changes the session's identity if
 * they allow it.
 */
@Immutable
final class ChangePrincipalValidatorImpl implements ChangePrincipalValidator {

    private final AuthenticationManager authenticationManager;
    private final DefaultRoles defaultRoles;

    /**
     * Constructor.
     *
     * @param authenticationManager authenticates principals
     * @param defaultRoles the default roles of principals
     */
    ChangePrincipalValidatorImpl(AuthenticationManager authenticationManager, DefaultRoles defaultRoles) {
        this.authenticationManager = authenticationManager;
        this.defaultRoles = defaultRoles;
    }

    @Override
    public void validateChangePrincipal(
        ClientSession.ChangePrincipalResult result,
        ClientPackageInterface client,
        String principal,
        Credentials credentials,
        Map<String, String> proposedProperties) {

        // A copy, so the session's own properties stay untouched unless authentication allows the
        // change.
        final Map<String, String> sessionProperties =
            new HashMap<>(client.getSessionProperties().getAllProperties());
        sessionProperties.put("$Principal", principal);
        // Roles start as the principal's default roles, before any handler properties are merged
        // in.
        sessionProperties.put("$Roles", PropertyUtils.setToString(defaultRoles.forPrincipal(principal)));

        authenticationManager.authenticate(
            principal,
            credentials,
            sessionProperties,
            proposedProperties,
            new AuthenticationManager.Callback() {
                @Override
                public void allow(Map<String, String> properties) {
                    // The merge must come before changeIdentity, so the session takes the
                    // handler's properties, and only then is the result marked accepted.
                    ServerPropertyUtils.updateSessionProperties(sessionProperties, properties);
                    client.changeIdentity(sessionProperties);
                    result.accepted();
                }

                @Override
                public void deny() {
                    result.rejected();
                }
            });
    }
}
