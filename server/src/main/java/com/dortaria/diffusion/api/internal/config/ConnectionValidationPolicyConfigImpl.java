/*
 * Collects a named policy's type and four lists of match criteria. Each adder appends after the
 * lock check, so insertion order is kept and duplicates are allowed. Each getter hands back a
 * fresh ArrayList copy, so changes a caller makes to it never reach the policy.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConnectionValidationPolicyConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implementation of {@link ConnectionValidationPolicyConfig}. A new policy is a blacklist that
 * matches nothing.
 */
public final class ConnectionValidationPolicyConfigImpl extends ConfigImpl implements ConnectionValidationPolicyConfig {

    private final String name;

    private Type type = Type.BLACKLIST;

    private final List<Locale> locales = new ArrayList<>();

    private final List<String> addresses = new ArrayList<>();

    private final List<String> hostNames = new ArrayList<>();

    private final List<String> resolvedNames = new ArrayList<>();

    /**
     * Constructor.
     *
     * @param name the policy name
     * @throws ConfigException if the name is blank
     */
    ConnectionValidationPolicyConfigImpl(String name) throws ConfigException {
        this.name = checkAndTrim("Connection validation policy name", name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public void setType(Type type) throws ConfigException {
        failIfLocked();
        // This explicit check keeps null from being stored, which would leave the policy with no
        // type.
        if (type == null) {
            throw new ConfigException("Connection validation policy type not supplied");
        }
        this.type = type;
    }

    @Override
    public void addLocale(String country, String language) throws ConfigException {
        failIfLocked();
        // The arguments arrive as country then language, but Locale takes language first. null
        // becomes an empty string, and neither part is checked for blanks, so addLocale(" GB ",
        // "en") stores new Locale("en", "GB").
        locales.add(new Locale(language == null ? "" : language.trim(), country == null ? "" : country.trim()));
    }

    @Override
    public List<Locale> getLocales() {
        return new ArrayList<>(locales);
    }

    @Override
    public void addAddress(String address) throws ConfigException {
        failIfLocked();
        // Unlike locales, addresses, host names and resolved names go through checkAndTrim, so a
        // blank value throws and nothing is appended.
        addresses.add(checkAndTrim("Address", address));
    }

    @Override
    public List<String> getAddresses() {
        return new ArrayList<>(addresses);
    }

    @Override
    public void addHostName(String hostName) throws ConfigException {
        failIfLocked();
        hostNames.add(checkAndTrim("Host name", hostName));
    }

    @Override
    public List<String> getHostNames() {
        return new ArrayList<>(hostNames);
    }

    @Override
    public void addResolvedName(String resolvedName) throws ConfigException {
        failIfLocked();
        resolvedNames.add(checkAndTrim("Resolved name", resolvedName));
    }

    @Override
    public List<String> getResolvedNames() {
        return new ArrayList<>(resolvedNames);
    }
}
