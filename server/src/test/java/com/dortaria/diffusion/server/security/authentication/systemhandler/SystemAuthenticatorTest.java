/*
 * Builds a SystemAuthenticator over a store proxy that returns one model. The model has a
 * principal fred with a hashed password and two roles, an anonymous-connection action, the
 * anonymous role GUEST, and validators for two proposed session properties. decide runs one
 * authentication and records the callback method called and its arguments. The tests cover allow
 * with the principal's roles and validated properties, deny for bad credentials, abstain for
 * unknown principals, and the three anonymous actions.
 */
package com.dortaria.diffusion.server.security.authentication.systemhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.internal.config.SystemAuthenticationHandlerConfigImpl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.AnonymousConnectionAction;
import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.PrincipalImpl;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.PropertyValidationImpl;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModelImpl;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemesImpl;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStore;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Decisions of the system authenticator on the principals of the store, with passwords hashed by
 * the server's default password scheme.
 */
class SystemAuthenticatorTest {

    private static Authenticator authenticator(AnonymousConnectionAction anonymous) throws Exception {
        // The password is stored as a hash from the default scheme, so "secret" only matches by
        // going through that scheme.
        final PasswordSchemesImpl schemes = new PasswordSchemesImpl(new SystemAuthenticationHandlerConfigImpl());
        final PropertyValidationImpl validation = new PropertyValidationImpl(new HashMap<>());
        // Colour must be red or blue and Size must match small|large. The proposed "huge" fails,
        // so Size is dropped.
        validation.putSetValidator("Colour", Set.of("red", "blue"));
        validation.putRegexValidator("Size", "small|large");
        final Object model = new SystemAuthenticationModelImpl(
            Map.of("fred", new PrincipalImpl("fred", schemes.hashPassword("secret"), Set.of("CLIENT", "TRADER"))),
            anonymous, Set.of("GUEST"), validation);
        // Any store method returns the same model, whatever its name or arguments.
        return new SystemAuthenticator((SystemAuthenticationStore) Proxy.newProxyInstance(
            SystemAuthenticationStore.class.getClassLoader(), new Class<?>[] {SystemAuthenticationStore.class},
            (p, method, args) -> model));
    }

    /** @return the name of the callback method called, then its arguments */
    private static List<Object> decide(Authenticator authenticator, String principal, Credentials credentials) {
        final List<Object> decision = new ArrayList<>();
        // The proposed properties are fixed: Colour passes its validator, Size fails, and $Roles
        // proposes ADMIN, which the tests show is not taken.
        authenticator.authenticate(principal, credentials, Map.of(),
            Map.of("Colour", "red", "Size", "huge", "$Roles", "ADMIN"),
            (Authenticator.Callback) Proxy.newProxyInstance(Authenticator.Callback.class.getClassLoader(),
                new Class<?>[] {Authenticator.Callback.class}, (p, method, args) -> {
                    decision.add(method.getName());
                    // Callbacks without arguments, such as deny and abstain, leave only their name
                    // in the list.
                    decision.addAll(args == null ? List.of() : List.of(args));
                    return null;
                }));
        return decision;
    }

    private static Credentials password(String password) {
        return CredentialsImpl.createPasswordCredentials(password);
    }

    @Test
    void knownPrincipalIsAllowedWithItsRolesAndOnlyTrustedProposedProperties() throws Exception {
        final List<Object> decision =
            decide(authenticator(AnonymousConnectionAction.DENY), "fred", password("secret"));

        assertEquals("allow", decision.get(0));
        @SuppressWarnings("unchecked")
        final Map<String, String> properties = (Map<String, String>) decision.get(1);
        // The roles are fred's own; the proposed ADMIN is not among them.
        assertEquals(Set.of("CLIENT", "TRADER"), PropertyUtils.stringToSet(properties.get("$Roles")));
        assertEquals("red", properties.get("Colour"));
        // Exactly two entries, $Roles and Colour, because Size was refused.
        assertEquals(2, properties.size(), properties.toString());
    }

    @Test
    void wrongOrMissingPasswordIsDeniedAndUnknownPrincipalAbstains() throws Exception {
        final Authenticator authenticator = authenticator(AnonymousConnectionAction.ALLOW);

        // Denied for a wrong password and for no credentials. Credentials of type NONE holding the
        // right bytes are also denied, so the credential type is checked as well as the bytes. A
        // name not in the store gets abstain instead.
        assertEquals(List.of("deny"), decide(authenticator, "fred", password("guess")));
        assertEquals(List.of("deny"), decide(authenticator, "fred", CredentialsImpl.NO_CREDENTIALS));
        assertEquals(List.of("deny"), decide(authenticator, "fred",
            new CredentialsImpl(Credentials.Type.NONE, "secret".getBytes(StandardCharsets.UTF_8))));
        assertEquals(List.of("abstain"), decide(authenticator, "barney", password("secret")));
    }

    @Test
    void anonymousSessionsAreTreatedAsTheStoreSays() throws Exception {
        // An empty principal name with no credentials is handled as anonymous and given the
        // anonymous roles.
        final List<Object> allowed =
            decide(authenticator(AnonymousConnectionAction.ALLOW), "", CredentialsImpl.NO_CREDENTIALS);
        assertEquals("allow", allowed.get(0));
        assertEquals(Set.of("GUEST"), PropertyUtils.stringToSet(((Map<?, ?>) allowed.get(1)).get("$Roles").toString()));

        // A null principal and null credentials are also anonymous, and the decision follows the
        // configured action.
        assertEquals(List.of("deny"), decide(authenticator(AnonymousConnectionAction.DENY), null, null));
        assertEquals(List.of("abstain"), decide(authenticator(AnonymousConnectionAction.ABSTAIN), null, null));
    }
}
