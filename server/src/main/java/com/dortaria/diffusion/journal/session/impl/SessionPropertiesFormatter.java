package com.dortaria.diffusion.journal.session.impl;

import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The formatter class. Formatting is determined by the list of properties from the config file.
 *
 * <ul>
 *      <li>$none           [DEFAULT] includes several common useful properties only.</li>
 *      <li>$all            everything!</li>
 *      <li>$fixed          all framework properties.</li>
 *      <li>$user           all user properties.</li>
 *      <li>Normal list     the specified properties only.</li>
 *      <li>$not [list]     all properties excluding the specified properties.</li>
 * </ul>
 *
 * Formatting is done via a strategy pattern to reduce the need to analyse the list every time.
 */
@Immutable
public final class SessionPropertiesFormatter {

    private final Formatter formatter;

    /**
     * Uses default.
     */
    SessionPropertiesFormatter() {
        formatter = new DefaultPropertiesFormatter();
    }

    /**
     * Feed the list, this list determines the formatter used for the entire lifetime of this object.
     *
     * @param journableSessionProperties the list of session properties
     */
    public SessionPropertiesFormatter(final List<String> journableSessionProperties) {
        // The input list must be non-null and non-empty, because normalisation reads its first
        // element. The result always has at least one entry.
        final List<String> normalisedProperties = normaliseSessionProperties(journableSessionProperties);

        // The first normalised entry picks the strategy. "*F" and "*U" appear here only as the
        // mapped forms of $fixed and $user. For example, ["$fixed"] becomes ["*F"].
        switch (normalisedProperties.get(0)) {
            case "$none":
                formatter = new DefaultPropertiesFormatter();
                break;

            case "$all":
                formatter = new AllPropertiesFormatter();
                break;

            case "*F":
                formatter = normalisedProperties.size() == 1
                    ? new FixedPropertiesFormatter()
                    : new ListPropertiesFormatter(normalisedProperties);
                break;

            case "*U":
                formatter = normalisedProperties.size() == 1
                    ? new UserPropertiesFormatter()
                    : new ListPropertiesFormatter(normalisedProperties);
                break;

            case "$not":
                // The "$not" marker stays in the list handed to the exclusion call.
                formatter = new NotPropertiesFormatter(normalisedProperties);
                break;

            default:
                // Any other first entry means an explicit list of property names, which may still
                // contain the *F or *U selectors.
                formatter = new ListPropertiesFormatter(normalisedProperties);
        }
    }

    /**
     * Formats the session properties to be journaled as a map.
     *
     * @param sessionProperties the properties to process
     * @return the map of properties to journal
     */
    public Map<String, ?> formatJournableProperties(final SessionProperties sessionProperties) {
        return formatter.formatJournableProperties(sessionProperties);
    }

    /**
     * This gets called in the constructor of this object to ensure the list property can be interpreted properly.
     * {@code $not} needs to be the first item followed by properties to exclude.
     * Inappropriate properties are removed.
     *
     * @param journableSessionProperties the original list from the journal config
     * @return the filtered list
     */
    List<String> normaliseSessionProperties(final List<String> journableSessionProperties) {
        final List<String> normalisedProperties = new ArrayList<>();

        // Only the first entry can act as $not, and it matches in any case. A later "$not" is
        // treated like any other name and goes through the validity filter.
        if ("$not".equalsIgnoreCase(journableSessionProperties.get(0))) {
            normalisedProperties.add("$not");
        }
        normalisedProperties.addAll(cleanPropertiesList(journableSessionProperties));

        // The two selectors together cover every property. ["$fixed","$user"] gives ["$all"],
        // while ["$not","$fixed","$user"] would exclude everything and so falls back to ["$none"].
        if (normalisedProperties.contains("*U") && normalisedProperties.contains("*F")) {
            return "$not".equals(normalisedProperties.get(0))
                // If excluding everything, fall back to the default.
                ? Arrays.asList("$none")
                // If including everything.
                : Arrays.asList("$all");
        }

        // Every entry was filtered out, so the default formatter is used.
        if (normalisedProperties.isEmpty()) {
            return Arrays.asList("$none");
        }

        return normalisedProperties;
    }

    // Maps keywords to their selectors and removes any property that is not valid.
    private static Set<String> cleanPropertiesList(final List<String> properties) {
        // A set drops duplicates but also loses the configured order of the remaining entries.
        final Set<String> cleanProperties = new HashSet<>();

        for (final String property : properties) {
            // Keywords match in any case. Property names keep their original case for the validity
            // checks.
            switch (property.toLowerCase()) {
                case "$all":
                    // $all or $none anywhere in the list returns at once, ignoring every other
                    // entry. Any leading $not marker has already been added by the caller.
                    return Collections.singleton("$all");
                case "$none":
                    return Collections.singleton("$none");
                case "$fixed":
                    cleanProperties.add("*F");
                    break;
                case "$user":
                    cleanProperties.add("*U");
                    break;
                default:
                    // Only allow framework properties if in the fixed list. Also allow user properties here.
                    if (   !ServerPropertyUtils.isValidFixedSessionProperty(property)
                        && (!ServerPropertyUtils.isValidSessionProperty(property) || property.charAt(0) == '$')) {
                        break;
                    }

                    cleanProperties.add(property);
            }
        }
        return cleanProperties;
    }

    /**
     * Used to verify which formatter has been determined from the list.
     *
     * @return the formatter being used
     */
    Class<?> getFormatterType() {
        return formatter.getClass();
    }

    /**
     * To force formatter to define a formatting method.
     */
    private interface Formatter {
        Map<String, ?> formatJournableProperties(SessionProperties sessionProperties);
    }

    // $all
    private static class AllPropertiesFormatter implements Formatter {

        @Override
        public Map<String, ?> formatJournableProperties(final SessionProperties sessionProperties) {
            return sessionProperties.getAllProperties();
        }

    }

    // $fixed
    private static class FixedPropertiesFormatter implements Formatter {

        /**
         * The "*F" selector requests all fixed properties in one call.
         */
        private static final Collection<String> FIXED_PROPERTIES_LIST = Collections.singletonList("*F");

        @Override
        public Map<String, ?> formatJournableProperties(final SessionProperties sessionProperties) {
            return sessionProperties.getProperties(FIXED_PROPERTIES_LIST);
        }

    }

    // $user
    private static class UserPropertiesFormatter implements Formatter {

        /**
         * The "*U" selector requests all user properties in one call.
         */
        private static final Collection<String> USER_PROPERTIES_LIST = Collections.singletonList("*U");

        @Override
        public Map<String, ?> formatJournableProperties(final SessionProperties sessionProperties) {
            return sessionProperties.getProperties(USER_PROPERTIES_LIST);
        }

    }

    // $none
    private static class DefaultPropertiesFormatter implements Formatter {

        @Override
        public Map<String, ?> formatJournableProperties(final SessionProperties sessionProperties) {
            final Map<String, Object> journableProperties = new HashMap<>();
            // The three keys are always present under these renamed keys, with a null value when
            // the session lacks the property.
            journableProperties.put("id", sessionProperties.getProperty("$SessionId"));
            journableProperties.put("principal", sessionProperties.getProperty("$Principal"));
            journableProperties.put("connection_type", sessionProperties.getProperty("$ClientType"));
            return journableProperties;
        }

    }

    // List
    private static class ListPropertiesFormatter implements Formatter {

        private final List<String> journableSessionProperties;

        ListPropertiesFormatter(final List<String> journableSessionProperties) {
            this.journableSessionProperties = journableSessionProperties;
        }

        @Override
        public Map<String, ?> formatJournableProperties(final SessionProperties sessionProperties) {
            return sessionProperties.getProperties(journableSessionProperties);
        }

    }

    // $not
    private static class NotPropertiesFormatter implements Formatter {

        private final List<String> journableSessionProperties;

        NotPropertiesFormatter(final List<String> journableSessionProperties) {
            this.journableSessionProperties = journableSessionProperties;
        }

        @Override
        public Map<String, ?> formatJournableProperties(final SessionProperties sessionProperties) {
            // The list still begins with the "$not" marker, which is passed along with the names
            // to exclude.
            return sessionProperties.getAllPropertiesExcluding(journableSessionProperties);
        }

    }

}
