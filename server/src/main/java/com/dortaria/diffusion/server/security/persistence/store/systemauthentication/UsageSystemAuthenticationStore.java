/*
 * Builds a fixed system authentication model with exactly one principal, taken from the usage
 * configuration map, and passes it to AbstractUsageStore under a display name. The same instance
 * also serves as an authenticator factory, and every authenticator it creates reads from this
 * store.
 */
package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.server.security.authentication.SystemAuthenticatorFactory;
import com.dortaria.diffusion.server.security.authentication.systemhandler.SystemAuthenticator;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.PrincipalImpl;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.PropertyValidationImpl;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModelImpl;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemes;
import com.dortaria.diffusion.server.security.persistence.store.AbstractUsageStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * System authentication store for usage.
 */
public class UsageSystemAuthenticationStore
    extends AbstractUsageStore<SystemAuthenticationModel>
    implements UpdatableSystemAuthenticationStore, SystemAuthenticatorFactory {

    /**
     * Each key is looked up in the usage configuration map. When the principal key is absent,
     * TEMP_USAGE_PRINCIPAL is used instead; when the password key is absent, a random password
     * is used.
     */
    public static final String USAGE_PRINCIPAL_KEY = "USAGE_COLLECTOR_PRINCIPAL";
    /**
     * Whichever password is chosen, configured or random, it goes through
     * PasswordSchemes.hashPassword before it reaches the model, so the principal holds only the
     * hashed form.
     */
    public static final String USAGE_PASSWORD_KEY = "USAGE_COLLECTOR_PASSWORD";
    /**
     * The fallback name serves both as the map key and as the principal's own name, because both
     * lookups in the constructor use the same default.
     */
    public static final String TEMP_USAGE_PRINCIPAL = "usage";

    /**
     * Constructor.
     *
     * @param passwordSchemes the {@link PasswordSchemes}
     * @param usageConfiguration the usage configuration
     */
    public UsageSystemAuthenticationStore(PasswordSchemes passwordSchemes, Map<String, String> usageConfiguration) {
        // Arguments to getOrDefault are evaluated eagerly, so a random UUID is generated on every
        // construction even when a password is configured. With no configured password, each
        // instance gets a different unknown password. The principal's only role is USAGE_CLIENT,
        // anonymous connections are denied, and property validation starts from an empty map.
        super(
            "Usage System Authentication",
            new SystemAuthenticationModelImpl(
                Collections.singletonMap(
                    usageConfiguration.getOrDefault(USAGE_PRINCIPAL_KEY, TEMP_USAGE_PRINCIPAL),
                    new PrincipalImpl(
                        usageConfiguration.getOrDefault(USAGE_PRINCIPAL_KEY, TEMP_USAGE_PRINCIPAL),
                        passwordSchemes.hashPassword(
                            usageConfiguration.getOrDefault(USAGE_PASSWORD_KEY, UUID.randomUUID().toString())),
                        ImmutableSet.of("USAGE_CLIENT"))),
                SystemAuthenticationControl.AnonymousConnectionAction.DENY,
                Collections.emptySet(),
                new PropertyValidationImpl(new HashMap<>())));
    }

    @Override
    public Authenticator newAuthenticator() {
        // Each call returns a new SystemAuthenticator backed by this store.
        return new SystemAuthenticator(this);
    }
}
