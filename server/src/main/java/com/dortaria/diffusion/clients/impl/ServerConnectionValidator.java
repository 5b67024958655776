/*
 * Decides whether a connector accepts a peer by walking its connection validation policies in
 * their configured order. Policies with no address, host name or resolved name entries are
 * skipped. The first policy that refuses ends the check with false. A peer matches a policy by its
 * exact textual IP address, by its host string ignoring case, or by its canonical host name
 * ignoring case.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.config.ConnectionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.ValidationPolicyConfig;
import com.dortaria.diffusion.clients.ConnectionValidator;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Applies the address rules of a connector's connection validation policies.
 * A whitelist policy with address rules admits only matching peers; a
 * blacklist policy refuses matching peers.
 */
@Immutable
public final class ServerConnectionValidator implements ConnectionValidator {

    @Override
    public boolean isConnectionAllowed(ConnectorConfig connector, InetSocketAddress remoteAddress) {
        for (ConnectionValidationPolicyConfig policy : connector.getConnectionValidationPolicies()) {
            if (!hasAddressRules(policy)) {
                continue;
            }
            final boolean matches = matches(policy, remoteAddress);
            if (policy.getType() == ValidationPolicyConfig.Type.WHITELIST ? !matches : matches) {
                return false;
            }
        }
        // Reached when no policy refused, including when the connector has no policies or none
        // with address rules.
        return true;
    }

    private static boolean hasAddressRules(ValidationPolicyConfig policy) {
        return !policy.getAddresses().isEmpty() ||
            !policy.getHostNames().isEmpty() ||
            !policy.getResolvedNames().isEmpty();
    }

    private static boolean matches(ValidationPolicyConfig policy, InetSocketAddress remoteAddress) {
        // The address is null for an unresolved socket address, and then both the address check
        // and the resolved name check are skipped.
        final InetAddress address = remoteAddress.getAddress();
        if (address != null && policy.getAddresses().contains(address.getHostAddress())) {
            return true;
        }
        if (containsIgnoreCase(policy.getHostNames(), remoteAddress.getHostString())) {
            return true;
        }
        // The empty check comes first because getCanonicalHostName may do a reverse lookup, so
        // that lookup happens only when resolved names are configured.
        return address != null &&
            !policy.getResolvedNames().isEmpty() &&
            containsIgnoreCase(policy.getResolvedNames(), address.getCanonicalHostName());
    }

    private static boolean containsIgnoreCase(List<String> names, String name) {
        return names.stream().anyMatch(n -> n.equalsIgnoreCase(name));
    }
}
