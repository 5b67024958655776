package com.dortaria.diffusion.server.security.authentication.systemhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.internal.config.SystemAuthenticationHandlerConfigImpl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.AnonymousConnectionAction;
import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.Principal;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.PrincipalImpl;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.PropertyValidationImpl;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModelImpl;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemesImpl;
import com.dortaria.diffusion.server.security.persistence.store.StoreListener;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStore;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The decisions of the system authenticator on principals held in the store, with passwords
 * hashed by the server's password schemes.
 */
class SystemAuthenticatorTest {

    private static final Map<String, String> PROPOSED = Map.of("Colour", "red", "Size", "huge", "$Roles", "ADMIN");

    private static Authenticator authenticator(AnonymousConnectionAction anonymous) throws Exception {
        final PasswordSchemesImpl schemes = new PasswordSchemesImpl(new SystemAuthenticationHandlerConfigImpl());
        final Map<String, Principal> principals =
            Map.of("fred", new PrincipalImpl("fred", schemes.hashPassword("secret"), Set.of("CLIENT", "TRADER")));
        final PropertyValidationImpl validation = new PropertyValidationImpl(new HashMap<>());
        validation.putSetValidator("Colour", Set.of("red", "blue"));
        validation.putRegexValidator("Size", "small|large");
        final SystemAuthenticationModel model =
            new SystemAuthenticationModelImpl(principals, anonymous, Set.of("GUEST"), validation);
        return new SystemAuthenticator(new SystemAuthenticationStore() {
            @Override
            public SystemAuthenticationModel getModel() {
                return model;
            }

            @Override
            public void addModelListener(StoreListener<SystemAuthenticationModel> listener) {
            }

            @Override
            public void removeModelListener(StoreListener<SystemAuthenticationModel> listener) {
            }
        });
    }

    /** Records the one decision of an authenticator. */
    private static final class Decision implements Authenticator.Callback {
        private String outcome = "none";
        private Map<String, String> properties;

        @Override
        public void allow(Map<String, String> result) {
            outcome = "allow";
            properties = result;
        }

        @Override
        public void allow() {
            outcome = "allow";
        }

        @Override
        public void abstain() {
            outcome = "abstain";
        }

        @Override
        public void deny() {
            outcome = "deny";
        }
    }

    private static Decision decide(Authenticator authenticator, String principal, Credentials credentials) {
        final Decision decision = new Decision();
        authenticator.authenticate(principal, credentials, Map.of(), PROPOSED, decision);
        return decision;
    }

    @Test
    void knownPrincipalIsAllowedWithItsRolesAndOnlyTrustedProposedProperties() throws Exception {
        final Decision decision =
            decide(authenticator(AnonymousConnectionAction.DENY), "fred", CredentialsImpl.createPasswordCredentials("secret"));

        assertEquals("allow", decision.outcome);
        assertEquals(Set.of("CLIENT", "TRADER"), PropertyUtils.stringToSet(decision.properties.get("$Roles")));
        assertEquals("red", decision.properties.get("Colour"));
        assertEquals(2, decision.properties.size(), decision.properties.toString());
    }

    @Test
    void wrongOrMissingPasswordIsDeniedAndUnknownPrincipalAbstains() throws Exception {
        final Authenticator authenticator = authenticator(AnonymousConnectionAction.ALLOW);

        assertEquals("deny", decide(authenticator, "fred", CredentialsImpl.createPasswordCredentials("guess")).outcome);
        assertEquals("deny", decide(authenticator, "fred", CredentialsImpl.NO_CREDENTIALS).outcome);
        assertEquals("deny", decide(authenticator, "fred",
            new CredentialsImpl(Credentials.Type.NONE, "secret".getBytes(StandardCharsets.UTF_8))).outcome);
        assertEquals("abstain", decide(authenticator, "barney", CredentialsImpl.createPasswordCredentials("secret")).outcome);
    }

    @Test
    void anonymousSessionsAreTreatedAsTheStoreSays() throws Exception {
        final Decision allowed = decide(authenticator(AnonymousConnectionAction.ALLOW), "", CredentialsImpl.NO_CREDENTIALS);
        assertEquals("allow", allowed.outcome);
        assertEquals(Set.of("GUEST"), PropertyUtils.stringToSet(allowed.properties.get("$Roles")));

        assertEquals("deny", decide(authenticator(AnonymousConnectionAction.DENY), null, null).outcome);
        assertEquals("abstain", decide(authenticator(AnonymousConnectionAction.ABSTAIN), null, null).outcome);
    }
}
