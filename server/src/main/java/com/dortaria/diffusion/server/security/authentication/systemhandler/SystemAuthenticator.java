/*
 * Decides each authentication from one snapshot of the system authentication model. A null or
 * empty principal follows the model's anonymous action. A principal missing from the model
 * abstains. A known principal is allowed only with a plain-password credential that its stored
 * hash accepts, and is otherwise denied. Allowed results carry the proposed properties that the
 * model's property validation accepts, plus the granted roles under "$Roles".
 */
package com.dortaria.diffusion.server.security.authentication.systemhandler;

import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.Principal;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.PropertyValidation;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStore;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Authenticates principals against the system authentication store. A named
 * principal with the right password is allowed with its roles, with a wrong
 * password denied, and an unknown one left to other authenticators. Anonymous
 * sessions are treated as the store says. Proposed session properties are
 * kept only where the store trusts them.
 */
@Immutable
public final class SystemAuthenticator implements Authenticator {

    private final SystemAuthenticationStore store;

    /**
     * Constructor.
     *
     * @param store the store
     */
    public SystemAuthenticator(SystemAuthenticationStore store) {
        this.store = store;
    }

    @Override
    public void authenticate(
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        Map<String, String> proposedProperties,
        Callback callback) {

        // The model is read once, so the anonymous action, principal, roles and validation all
        // come from the same state even if the store changes during the call.
        final SystemAuthenticationModel model = store.getModel();

        if (principal == null || principal.isEmpty()) {
            switch (model.getAnonymousAction()) {
            case ALLOW:
                callback.allow(result(model.getRolesForAnonymousSessions(), model, proposedProperties));
                break;
            case DENY:
                callback.deny();
                break;
            // Any anonymous action other than ALLOW or DENY abstains, leaving the decision to
            // other authenticators.
            default:
                callback.abstain();
                break;
            }
            return;
        }

        final Principal known = model.getPrincipals().get(principal);
        // An unknown name abstains rather than being denied, so another authenticator may still
        // accept it.
        if (known == null) {
            callback.abstain();
        }
        else if (credentials != null &&
            credentials.getType() == Credentials.Type.PLAIN_PASSWORD &&
            known.getPasswordHash().checkPassword(new String(credentials.toBytes(), StandardCharsets.UTF_8))) {
            callback.allow(result(known.getRoles(), model, proposedProperties));
        }
        else {
            // Reached for null credentials, for any credential type other than plain password, and
            // for a password that the hash rejects.
            callback.deny();
        }
    }

    private static Map<String, String> result(
        Set<String> roles,
        SystemAuthenticationModel model,
        Map<String, String> proposedProperties) {
        final PropertyValidation validation = model.getPropertyValidation();
        final Map<String, String> result = new HashMap<>();
        // A proposed property is copied only if the validation accepts both its key and its value;
        // the rest are dropped without notice.
        proposedProperties.forEach((key, value) -> {
            if (validation.isValid(key, value)) {
                result.put(key, value);
            }
        });
        // This is put after the proposed properties, so a proposed "$Roles" entry is always
        // overwritten by the granted roles.
        result.put("$Roles", PropertyUtils.setToString(roles));
        return result;
    }

    @Override
    public String toString() {
        return "SystemAuthenticator";
    }
}
