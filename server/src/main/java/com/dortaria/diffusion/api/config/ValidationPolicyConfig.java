package com.dortaria.diffusion.api.config;

import java.util.List;
import java.util.Locale;

/**
 * A policy that accepts or refuses connections by client address or locale.
 */
public interface ValidationPolicyConfig extends Config {

    /**
     * Returns the name.
     *
     * @return the name
     */
    String getName();

    /**
     * Returns the type.
     *
     * @return the type
     */
    Type getType();

    /**
     * Sets the type.
     *
     * @param type the type
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setType(Type type) throws ConfigException;

    /**
     * Adds a locale that the policy matches.
     *
     * @param country the country code
     * @param language the language code
     * @throws ConfigException if the configuration is locked
     */
    void addLocale(String country, String language) throws ConfigException;

    /**
     * Returns the locales that the policy matches.
     *
     * @return the locales
     */
    List<Locale> getLocales();

    /**
     * Adds an IP address, or address pattern, that the policy matches.
     *
     * @param address the address
     * @throws ConfigException if the configuration is locked or the address is blank
     */
    void addAddress(String address) throws ConfigException;

    /**
     * Returns the addresses that the policy matches.
     *
     * @return the addresses
     */
    List<String> getAddresses();

    /**
     * Adds a host name that the policy matches.
     *
     * @param hostName the host name
     * @throws ConfigException if the configuration is locked or the name is blank
     */
    void addHostName(String hostName) throws ConfigException;

    /**
     * Returns the host names that the policy matches.
     *
     * @return the host names
     */
    List<String> getHostNames();

    /**
     * Adds a resolved host name that the policy matches.
     *
     * @param resolvedName the resolved name
     * @throws ConfigException if the configuration is locked or the name is blank
     */
    void addResolvedName(String resolvedName) throws ConfigException;

    /**
     * Returns the resolved host names that the policy matches.
     *
     * @return the resolved names
     */
    List<String> getResolvedNames();

    /**
     * Whether matching connections are refused or are the only ones accepted.
     */
    enum Type {
        /**
         * Connections that match are refused.
         */
        BLACKLIST,

        /**
         * Only connections that match are accepted.
         */
        WHITELIST;

        /**
         * Returns the type with the given name, in any case.
         *
         * @param name the name
         * @return the type, or null if no type has that name
         */
        public static Type fromString(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
            return null;
        }
    }
}
