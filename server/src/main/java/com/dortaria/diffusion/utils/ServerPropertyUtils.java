package com.dortaria.diffusion.utils;

import com.dortaria.diffusion.collections.ImmutableSortedSet;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipalImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Utilities for dealing with server properties.
 */
@Immutable
public final class ServerPropertyUtils {

    private static final Logger LOG = I18nLogger.getLogger(ServerPropertyUtils.class);

    /**
     * Fixed session properties.
     */
    public static final ImmutableSortedSet<String> FIXED_SESSION_PROPERTIES = ImmutableSortedSet.of(
        "$GatewayType",
        "$GatewayId",
        "$ClientIP",
        "$ClientType",
        "$Connector",
        "$Country",
        "$Language",
        "$Latitude",
        "$Longitude",
        "$MQTTClientId",
        "$Principal",
        "$Roles",
        "$ServerName",
        "$SessionId",
        "$StartTime",
        "$Transport",
        "$Environment");

    /**
     * MANDATORY_FIXED_SESSION_PROPERTIES is the fixed set minus these three, which leaves 14
     * names.
     */
    private static final ImmutableSortedSet<String> OPTIONAL_FIXED_SESSION_PROPERTIES =
        ImmutableSortedSet.of("$GatewayType", "$GatewayId", "$MQTTClientId");

    /**
     * Mandatory fixed properties: the fixed session properties that are not optional.
     */
    public static final ImmutableSortedSet<String> MANDATORY_FIXED_SESSION_PROPERTIES = FIXED_SESSION_PROPERTIES
        .without(OPTIONAL_FIXED_SESSION_PROPERTIES::contains);

    /**
     * Fixed session properties that can be updated.
     */
    private static final ImmutableSortedSet<String> SETTABLE_FIXED_SESSION_PROPERTIES =
        ImmutableSortedSet.of("$Country", "$Language", "$Latitude", "$Longitude");

    /**
     * Fixed session properties that an authenticator can set.
     */
    private static final Set<String> AUTHENTICATOR_SETTABLE_FIXED_SESSION_PROPERTIES = SETTABLE_FIXED_SESSION_PROPERTIES
            .with("$Principal")
            .with("$Roles");

    /**
     * Fixed session properties that are allowed to be set by the client.
     */
    public static final Set<String> CLIENT_SETTABLE_FIXED_SESSION_PROPERTIES = OPTIONAL_FIXED_SESSION_PROPERTIES
            .without("$MQTTClientId")
            .with("$Environment");

    /**
     * These are whitespace, both quote marks, comma and parentheses. A key containing any of them
     * is invalid.
     */
    private static final char[] DISALLOWED_SESSION_PROPERTY_CHARS = " \t\r\n\"',()".toCharArray();

    /**
     * This is the string "NaN". It is stored for a latitude or longitude that cannot be parsed.
     */
    public static final String UNKNOWN_COORDINATE = Float.toString(Float.NaN);

    private ServerPropertyUtils() {
    }

    /**
     * Returns true if the given name is a valid session property name that is either not a fixed session property or
     * a fixed session property that an authenticator may set.
     */
    public static boolean isAuthenticatorSettableSessionProperty(String key) {
        // Names that are not fixed pass once they are valid. Fixed names also need to be in the
        // authenticator set.
        return isValidSessionProperty(key)
            && (!PropertyUtils.isFixedSessionProperty(key)
                || AUTHENTICATOR_SETTABLE_FIXED_SESSION_PROPERTIES.contains(key));
    }

    /**
     * Returns true if the given name is a valid updateable property name.
     *
     * (e.g. session property name could be $Country or aCustomProperty).
     */
    public static boolean isSettableSessionProperty(String key) {
        return isValidSessionProperty(key)
            && (!PropertyUtils.isFixedSessionProperty(key)
                || SETTABLE_FIXED_SESSION_PROPERTIES.contains(key));
    }

    public static void updateSessionProperties(
        Map<String, String> properties,
        Map<String, String> overidingProperties) {
        updateSessionProperties(properties, overidingProperties, k -> true);
    }

    public static void updateSessionProperties(
        Map<String, String> properties,
        Map<String, String> overidingProperties,
        Predicate<String> acceptableKey) {

        // The properties map is changed in place. Keys the predicate rejects are skipped silently.
        overidingProperties.forEach((k, v) -> {
            if (acceptableKey.test(k)) {
                updateSessionProperty(k, v, properties);
            }
        });
    }

    private static void updateSessionProperty(String k, String v, Map<String, String> map) {
        switch (k) {
        case "$Country":
            // toUpperCase and toLowerCase use the default locale.
            map.put(k, v.toUpperCase());
            break;
        case "$Language":
            map.put(k, v.toLowerCase());
            break;
        case "$Latitude":
        case "$Longitude":
            // For example, "51.50" is stored as "51.5" and "abc" as "NaN".
            map.put(k, parseFloatProperty(v));
            break;
        case "$Roles":
            try {
                // Parsing and re-joining normalises the roles text. If parsing fails, the existing
                // $Roles value is left unchanged.
                map.put(k, PropertyUtils.setToString(PropertyUtils.stringToSet(v)));
            } catch (IllegalArgumentException ex) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Unable to parse $Roles property {} : {}", v, ex.getMessage());
                }
            }
            break;
        default:
            map.put(k, v);
        }

    }

    private static String parseFloatProperty(String value) {
        try {
            return Float.toString(Float.parseFloat(value));
        } catch (NumberFormatException ex) {
            return UNKNOWN_COORDINATE;
        }
    }

    /**
     * Returns the differences between the current properties and the proposed properties. Properties that are only
     * present in the proposed properties have null values in the returned map. Fixed properties that are missing from
     * the proposed properties are not included.
     *
     * @param currentProperties
     *            The current properties.
     * @param proposedProperties
     *            The proposed properties.
     * @return A map of properties whose key is the differing property and whose value is the current value.  If the
     *         value is null then the property is not present in the current properties.
     */
    public static Map<String, String> diffSessionProperties(
            Map<String, String> currentProperties,
            Map<String, String> proposedProperties
        ) {
        Map<String, String> differences = new HashMap<>();

        proposedProperties.forEach((k, v) -> {
            // A key only in the proposal maps to null, meaning it has no current value.
            if (!currentProperties.containsKey(k)) {
                differences.put(k, null);
            }
        });

        currentProperties.forEach((k, v) -> {
            final String proposedValue = proposedProperties.get(k);
            // A fixed property missing from the proposal is not a difference. For example, current
            // {$Country=GB, a=1} and proposed {$Country=FR} give {$Country=GB, a=1}. Current
            // values must be non-null.
            if (!v.equals(proposedValue) && (proposedValue != null || !PropertyUtils.isFixedSessionProperty(k))) {
                differences.put(k, v);
            }
        });

        return differences;
    }

    /**
     * Filter out server defined session properties from the given map.
     * @param properties The properties.
     * @return The filtered properties.
     */
    public static Map<String, String> filterUserDefinedSessionProperties(Map<String, String> properties) {
        // Collectors.toMap throws NullPointerException if any kept value is null.
        return properties.entrySet().stream().filter(
            e -> !PropertyUtils.isFixedSessionProperty(e.getKey())).collect(
                Collectors.toMap(
                    Map.Entry::getKey,
                    Map.Entry::getValue));
    }

    /**
     * Converts a string into a map.
     * @param string The string to parse.
     * @return The resulting map.
     */
    public static Map<String, String> stringToMap(String string) {
        List<String> list = PropertyUtils.stringToList(string);
        Map<String, String> map = new HashMap<>();

        // The list must alternate key and value; an odd-length list throws
        // IndexOutOfBoundsException. For a repeated key, the later value wins.
        for (int i = 0; i < list.size(); i += 2) {
            map.put(list.get(i), list.get(i+1));
        }

        return map;
    }

    /**
     * Returns {@code true} if the given key is a valid session property key.
     *
     * The key must be non-empty. The Diffusion built in properties start with a {@code $} so we
     * disallow keys with a single {@code $}.
     *
     * Whitespace, quotes, commas and parentheses {@code "'(),} are disallowed.
     *
     * @param key the name of the property.
     * @return {@code true} if key is a valid session property key.
     */
    public static boolean isValidSessionProperty(String key) {
        int length = key.length();

        // A lone "$" is rejected, but "$Anything" passes here. A null key throws
        // NullPointerException.
        return length > 0
            && !(key.charAt(0) == '$' && length == 1)
            && !containsAny(key, DISALLOWED_SESSION_PROPERTY_CHARS);
    }

    /**
     * Returns {@code true} if the given key is a valid fixed session property key.
     *
     * @param key the name of the fixed session property.
     * @return {@code true} if key is a valid a fixed session property key.
     */
    public static boolean isValidFixedSessionProperty(String key) {
        return FIXED_SESSION_PROPERTIES.contains(key);
    }

    /**
     * Encode an {@link AuthenticatedPrincipal} as a string for inclusion in the $Creator session property.
     * @param authenticatedPrincipal The {@link AuthenticatedPrincipal} to encode.
     * @return The encoded {@link AuthenticatedPrincipal}.
     */
    public static String encodeCreator(AuthenticatedPrincipal authenticatedPrincipal) {
        // The principal comes first and the roles are sorted, so the same role set always encodes
        // to the same string.
        return Stream.concat(
            Stream.of(PropertyUtils.quoteAndEscape(authenticatedPrincipal.getPrincipal())),
            authenticatedPrincipal.getAssignedRoles().stream().sorted().map(PropertyUtils::quoteAndEscape))
            .collect(Collectors.joining(","));
    }

    /**
     * Decode a $Creator session property into an {@link AuthenticatedPrincipal}.
     * @param propertyValue The $Creator property value.
     * @return The {@link AuthenticatedPrincipal}.
     */
    public static AuthenticatedPrincipal decodeCreator(String propertyValue) {
        // This is copied into an ArrayList so the principal can be removed. If the list is empty,
        // remove(0) throws IndexOutOfBoundsException.
        List<String> list = new ArrayList<>(PropertyUtils.stringToList(propertyValue));

        String principal = list.remove(0);
        return new AuthenticatedPrincipalImpl(principal, new HashSet<>(list));
    }

    /**
     * Returns {@code true} if the given string contains any of the given characters.
     *
     * @param s The string to check.
     * @param characters The characters.
     * @return {@code true} if s contains a character from the characters array.
     */
    private static boolean containsAny(String s, char[] characters) {
        for (char c: characters) {
            // Each disallowed character is a separate scan of s.
            if (s.indexOf(c) > -1) {
                return true;
            }
        }

        return false;
    }
}
