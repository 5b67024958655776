package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.config.ConnectionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.ValidationPolicyConfig;
import com.dortaria.diffusion.clients.properties.SessionProperties;

import java.util.Locale;

import net.jcip.annotations.Immutable;

/**
 * Applies the locale rules of a connector's connection validation policies to
 * a client, using the country and language of its session properties. A
 * whitelist policy with locale rules admits only matching clients; a
 * blacklist policy refuses matching clients.
 */
@Immutable
final class ClientValidatorImpl {

    private final ConnectorConfig connector;

    /**
     * Constructor.
     *
     * @param connector the connector
     */
    ClientValidatorImpl(ConnectorConfig connector) {
        this.connector = connector;
    }

    /**
     * @param client a client that is connecting
     * @return whether the client may connect
     */
    boolean canConnect(ClientPackageInterface client) {
        final SessionProperties properties = client.getSessionProperties();
        final String country = nullToEmpty(properties.getProperty("$Country"));
        final String language = nullToEmpty(properties.getProperty("$Language"));
        for (ConnectionValidationPolicyConfig policy : connector.getConnectionValidationPolicies()) {
            if (policy.getLocales().isEmpty()) {
                continue;
            }
            final boolean matches = policy.getLocales().stream().anyMatch(l -> matches(l, country, language));
            if (policy.getType() == ValidationPolicyConfig.Type.WHITELIST ? !matches : matches) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(Locale locale, String country, String language) {
        return locale.getCountry().equalsIgnoreCase(country) &&
            (locale.getLanguage().isEmpty() || locale.getLanguage().equalsIgnoreCase(language));
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
