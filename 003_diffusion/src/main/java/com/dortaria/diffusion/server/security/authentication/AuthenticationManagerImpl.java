/*
 * Decides whether a session may connect by asking a fixed list of authenticators in order until
 * one allows or denies, and separately sends named client authentication requests to the matching
 * ClientAuthenticator. The constructor indexes the ClientAuthenticator entries of the list by
 * handler name for clientAuthenticate. authenticate creates one callback object per attempt that
 * holds its own position in the chain and moves on each time an authenticator abstains. When an
 * authenticator allows, its properties are filtered and merged with fixed properties from the
 * original session before the caller's callback gets them, and a chain in which every
 * authenticator abstains ends in a deny.
 */
package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.collections.ImmutableSortedSet;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.PropertyUtils;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;

/**
 * This class implements the authentication of session with the configured
 * authentication chain. Note that the authentication manager does not
 * know anything about the client objects, and therefore cannot perform
 * any actions outside of this class. Commands must therefore be issued
 * via the callbacks to perform any actions such as serving the next
 * authentication handler in the chain, or to signal completion of the
 * authentication process.
 *
 */
@Immutable
final class AuthenticationManagerImpl implements AuthenticationManager {

    /**
     * Logger.
     */
    private static final I18nLogger LOG = I18nLogger.getLogger(AuthenticationManagerImpl.class);

    /**
     * The additional properties that server authenticators are allowed
     * to set.
     */
    private final Set<String> additionalFixedProperties = ImmutableSortedSet.of(
        Stream.of(System.getProperty("diffusion.extra_fixed_properties", "").split(","))
            .map(String::trim)
            .map(s -> '$' + s)
            .toArray(String[]::new));

    /**
     * The authenticators, in chain order.
     */
    private final List<Authenticator> authenticators;
    /**
     * Handler name to ClientAuthenticator, built once from the chain; Collectors.toMap throws
     * IllegalStateException on a duplicate handler name, so two client authenticators with the
     * same name make construction fail.
     */
    private final Map<String, ClientAuthenticator> controlAuthenticators;

    /**
     * Constructs a new Authentication Manager Impl with the given list of
     * session authenticators.
     *
     * @param authenticators the list of authenticators which may be used.
     */
    AuthenticationManagerImpl(List<Authenticator> authenticators) {
        // The list is kept as given and iterated in this order for every authenticate call.
        this.authenticators = authenticators;
        this.controlAuthenticators = authenticators.stream()
            .filter(ClientAuthenticator.class::isInstance)
            .map(ClientAuthenticator.class::cast)
            .collect(Collectors.toMap(ClientAuthenticator::getHandlerName, Function.identity()));
    }

    @Override
    public void clientAuthenticate(
        String handlerName,
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        Map<String, String> proposedProperties,
        ClientAuthenticator.ClientCallback callback) {
        // An unknown handler name fails at once; the main chain is never consulted for client
        // authentication.
        ClientAuthenticator authenticator = controlAuthenticators.get(handlerName);
        if (authenticator == null) {
            callback.fail();
        } else {
            // The caller's callback is wrapped by LoggingAuthenticatorCallback together with the
            // authenticator and principal before the request is delegated.
            authenticator.authenticateLocal(
                principal,
                credentials,
                sessionProperties,
                proposedProperties,
                LoggingAuthenticatorCallback.createClientCallback(
                    callback,
                    authenticator,
                    principal));
        }
    }

    @Override
    public void authenticate(
        final String principal,
        final Credentials credentials,
        final Map<String, String> originalProperties,
        final Map<String, String> clientProposedProperties,
        final Callback callback) {
        // This anonymous callback is both the chain state and the callback handed to each
        // authenticator, so an abstain from the current authenticator re-enters abstain here and
        // advances the iterator; the trailing abstain() call starts the chain with the first
        // entry.
        new Authenticator.Callback() {
            // Records whether the authenticator most recently invoked is a ServerAuthenticator, so
            // allow filters properties according to whichever authenticator answered.
            private boolean isServerAuthenticator;
            // Created per authenticate call, so concurrent attempts never share a position in the
            // chain.
            final Iterator<? extends Authenticator> iterator = authenticators.iterator();

            @Override
            public void allow(Map<String, String> propertiesFromAuthenticator) {
                callback.allow(postProcessProperties(
                    principal,
                    originalProperties,
                    propertiesFromAuthenticator,
                    isServerAuthenticator));
            }

            @Override
            public void allow() {
                allow(Collections.emptyMap());
            }

            @Override
            public void deny() {
                callback.deny();
            }

            @Override
            public void abstain() {
                if (iterator.hasNext()) {
                    Authenticator next = iterator.next();
                    // Set before calling the authenticator, so the flag is already correct if it
                    // calls allow synchronously from inside authenticate.
                    isServerAuthenticator = next instanceof ServerAuthenticator;
                    next
                        .authenticate(
                            principal,
                            credentials,
                            originalProperties,
                            clientProposedProperties,
                            this);
                } else {
                    // Reached on an empty chain or when every authenticator abstained.
                    callback.deny();
                }
            }
        }
            .abstain();
    }

    /**
     * Builds the final session properties: authenticator-settable keys from the authenticator,
     * extra fixed keys only for server authenticators, then client-settable fixed keys from the
     * original session, then principal, roles and locale fix-ups.
     */
    private Map<String, String> postProcessProperties(
        String principal,
        Map<String, String> originalProperties,
        Map<String, String> propertiesFromAuthenticator,
        boolean isServerAuthenticator) {
        Map<String, String> result = new HashMap<>();
        propertiesFromAuthenticator.forEach((k, v) -> {
            // With diffusion.extra_fixed_properties set to "Foo, Bar" the extra set is {"$Foo",
            // "$Bar"}, so a returned "$Foo" is kept from a ServerAuthenticator but dropped from
            // any other authenticator.
            if (ServerPropertyUtils.isAuthenticatorSettableSessionProperty(k) ||
                (isServerAuthenticator && additionalFixedProperties.contains(k))) {
                result.put(k, v);
            }
        });
        // Copied after the authenticator's entries, so for these keys the original session value
        // replaces anything the authenticator returned; keys absent from the original are left as
        // they are.
        ServerPropertyUtils.CLIENT_SETTABLE_FIXED_SESSION_PROPERTIES.forEach(k -> {
            String v = originalProperties.get(k);
            if (v != null) {
                result.put(k, v);
            }
        });

        // "$Principal" is only set if it hasn't been set already
        result.putIfAbsent("$Principal", principal);

        // A roles value that PropertyUtils.stringToSet accepts is kept; an unparsable one is
        // logged and replaced by the original roles, as is a missing one; if the original has no
        // roles either, compute with null removes the key.
        result.compute("$Roles", (k, v) -> {
            if (v != null) {
                try {
                    PropertyUtils.stringToSet(v);
                    return v;
                } catch (IllegalArgumentException ex) {
                    LOG.warn("SECURITY_AUTHENTICATOR_ROLES_INVALID", v);
                }
            }
            return originalProperties.get("$Roles");
        });
        // Normalises case, for example "EN" becomes "en" and "gb" becomes "GB"; absent keys are
        // not added.
        result.computeIfPresent("$Language", (k, v) -> v.toLowerCase());
        result.computeIfPresent("$Country", (k, v) -> v.toUpperCase());
        return result;
    }

    @Override
    public String toString() {
        return "Authentication Manager";
    }
}
