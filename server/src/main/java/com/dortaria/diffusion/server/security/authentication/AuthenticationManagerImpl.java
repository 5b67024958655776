/*
 * Runs authentication requests against a list of authenticators and shapes the session properties
 * that a successful one returns. authenticate walks the list in order through one callback object,
 * which moves to the next authenticator on each abstention. clientAuthenticate looks up a single
 * authenticator by handler name and hands it the caller's callback. An allow is checked against
 * any expiry time, then filtered and merged with the original session properties before it is
 * passed on.
 */
package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.collections.ImmutableSortedSet;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.ConfigurationUtils;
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
 * Implementation of {@link AuthenticationManager}.
 */
@Immutable
final class AuthenticationManagerImpl implements AuthenticationManager {
    private static final I18nLogger LOG = I18nLogger.getLogger(AuthenticationManagerImpl.class);
    /**
     * Built from the comma separated diffusion.extra_fixed_properties system property, with each
     * name trimmed and given a "$" prefix, so " A, B" gives $A and $B; only a ServerAuthenticator
     * may set these.
     */
    private final Set<String> additionalFixedProperties = ImmutableSortedSet.from(
            Stream
                .of(
                    ConfigurationUtils.getSystemProperty(
                        "diffusion.extra_fixed_properties", "").split(","))
                .map(String::trim)
                .map(s -> "$" + s)
                .collect(Collectors.toSet()));

    /**
     * Stored authenticators.
     */
    private final List<Authenticator> authenticators;

    /**
     * Authenticators by handler id.
     */
    private final Map<String, ClientAuthenticator> controlAuthenticators;

    /**
     * Constructor.
     * @param authenticators list of delegate authenticators
     */
    /* package-protected */ AuthenticationManagerImpl(List<Authenticator> authenticators) {
        this.authenticators = authenticators;
        // Only ClientAuthenticator entries are indexed, by handler name; Collectors.toMap throws
        // IllegalStateException on a repeated key, so handler names must be unique in the list.
        this.controlAuthenticators = authenticators
            .stream()
            .filter(ClientAuthenticator.class::isInstance)
            .map(ClientAuthenticator.class::cast)
            .collect(Collectors.toMap(
                ClientAuthenticator::getHandlerName,
                Function.identity()));
    }

    @Override
    public void clientAuthenticate(
        String handlerName,
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        Map<String, String> proposedProperties,
        ClientAuthenticator.ClientCallback callback) {
        ClientAuthenticator authenticator = controlAuthenticators.get(handlerName);
        // An unknown handler name fails the request instead of denying it.
        if (authenticator == null) {
            callback.fail();
        }
        else {
            authenticator.authenticateLocal(principal, credentials, sessionProperties, proposedProperties,
                LoggingAuthenticatorCallback.createClientCallback(callback, authenticator, principal));
        }
    }

    @Override
    public void authenticate(
        String principal,
        Credentials credentials,
        Map<String, String> originalProperties,
        Map<String, String> clientProposedProperties,
        Callback callback) {
        // Each abstention passes the request on to the next authenticator; the
        // request is denied once all have abstained.
        Iterator<? extends Authenticator> iterator = authenticators.iterator();
        // The callback object holds the iteration state; calling abstain() once here picks the
        // first authenticator, and an empty list is denied at once.
        new Authenticator.Callback() {
            // Set for the authenticator now deciding, so that allow knows whether the extra fixed
            // properties may pass.
            private boolean isServerAuthenticator;

            @Override
            public void allow(Map<String, String> propertiesFromAuthenticator) {
                // An allow with a past or unparseable expiry time becomes a deny.
                if (validateExpiryTime(principal, propertiesFromAuthenticator)) {
                    callback.allow(postProcessProperties(principal, originalProperties,
                            propertiesFromAuthenticator, isServerAuthenticator));
                }
                else {
                    callback.deny();
                }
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
                    isServerAuthenticator = next instanceof ServerAuthenticator;
                    next.authenticate(principal, credentials, originalProperties, clientProposedProperties, this);
                }
                else {
                    callback.deny();
                }
            }
        }.abstain();
    }

    /**
     * True when $ExpiryTime is absent, or when it parses to a long not earlier than
     * SystemTime.currentTimeMillis(); for example, "1000" checked at time 2000 gives false.
     */
    private boolean validateExpiryTime(String principal, Map<String, String> properties) {
        String expiryString = properties.get("$ExpiryTime");
        if (expiryString == null) {
            return true;
        }
        try  {
            long expiryTime = Long.parseLong(expiryString);
            if (expiryTime >= SystemTime.currentTimeMillis()) {
                return true;
            }
            LOG.warn("SESSION_EXPIRY_TIME_INVALID", expiryString, principal, "time is in the past");
            return false;
        }
        catch (NumberFormatException ex) {
            LOG.error("SESSION_EXPIRY_TIME_INVALID", expiryString, principal, "not a valid number");
            return false;
        }
    }
    private Map<String, String> postProcessProperties(
        String principal,
        Map<String, String> originalProperties,
        Map<String, String> propertiesFromAuthenticator,
        boolean isServerAuthenticator) {
        Map<String, String> result = new HashMap<>();
        // Keeps only keys the authenticator may set, plus the extra fixed properties when a
        // ServerAuthenticator allowed; every other key is dropped.
        propertiesFromAuthenticator.forEach((k, v) -> {
            if (ServerPropertyUtils.isAuthenticatorSettableSessionProperty(k)
                    || (isServerAuthenticator && additionalFixedProperties.contains(k))) {
                result.put(k, v);
            }
        });
        // Client-settable fixed properties are taken from the original properties after the
        // filter, so they overwrite any value the authenticator gave.
        ServerPropertyUtils.CLIENT_SETTABLE_FIXED_SESSION_PROPERTIES.forEach(k -> {
            String v = originalProperties.get(k);
            if (v != null) {
                result.put(k, v);
            }
        });
        // An authenticator-supplied $Principal wins; otherwise the authenticating principal is
        // used.
        result.putIfAbsent("$Principal", principal);
        // The authenticator's $Roles is kept only if PropertyUtils.stringToSet accepts it; a
        // missing or invalid value falls back to the original $Roles, and if that is null too,
        // compute removes the key.
        result.compute("$Roles", (k, v) -> {
            if (v != null) {
                try {
                    PropertyUtils.stringToSet(v);
                    return v;
                }
                catch (IllegalArgumentException e) {
                    LOG.warn("SECURITY_AUTHENTICATOR_ROLES_INVALID", v);
                }
            }
            return originalProperties.get("$Roles");
        });
        // Normalises case: $Language "EN" becomes "en", and $Country "gb" becomes "GB".
        result.computeIfPresent("$Language", (k, v) -> v.toLowerCase());
        result.computeIfPresent("$Country", (k, v) -> v.toUpperCase());
        return result;
    }

    @Override
    public String toString() {
        return "Authentication Manager";
    }
}
