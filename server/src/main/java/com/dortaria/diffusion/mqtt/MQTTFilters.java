package com.dortaria.diffusion.mqtt;

import java.util.regex.Pattern;

/**
 * Converts MQTT topic filters to topic selector expressions, and checks MQTT topic names.
 */
public final class MQTTFilters {

    private static final String SHARED_PREFIX = "$share/";

    private MQTTFilters() {
    }

    /**
     * Converts a topic filter. A filter without wildcards selects its path; a filter ending with
     * {@code #} selects a path and its descendants; a filter with {@code +} levels selects by a
     * split-path pattern whose wildcard levels match any one level.
     *
     * @param filter the topic filter
     * @return the topic selector expression
     * @throws MQTTTopicFilterInvalidException if the filter is not valid
     * @throws MQTTSharedSubscriptionsUnsupportedException if the filter asks for a shared
     *         subscription
     */
    public static String filterToSelector(String filter)
        throws MQTTTopicFilterInvalidException, MQTTSharedSubscriptionsUnsupportedException {

        if (filter.startsWith(SHARED_PREFIX)) {
            throw new MQTTSharedSubscriptionsUnsupportedException("Shared subscription " + filter);
        }
        if (filter.isEmpty() || filter.indexOf('\0') >= 0) {
            throw new MQTTTopicFilterInvalidException("Invalid topic filter '" + filter + "'");
        }
        final String[] levels = filter.split("/", -1);
        final boolean descendants = "#".equals(levels[levels.length - 1]);
        final int count = descendants ? levels.length - 1 : levels.length;
        boolean wildcard = false;
        for (int i = 0; i < count; ++i) {
            final String level = levels[i];
            if (level.contains("#") || level.contains("+") && !"+".equals(level)) {
                throw new MQTTTopicFilterInvalidException("Invalid topic filter '" + filter + "'");
            }
            wildcard |= "+".equals(level);
        }
        if (count == 0) {
            return "*.*";
        }
        final String qualifier = descendants ? "//" : "";
        if (!wildcard) {
            return ">" + String.join("/", java.util.Arrays.asList(levels).subList(0, count)) + qualifier;
        }
        final StringBuilder result = new StringBuilder("?");
        for (int i = 0; i < count; ++i) {
            if (i > 0) {
                result.append('/');
            }
            result.append("+".equals(levels[i]) ? ".*" : Pattern.quote(levels[i]));
        }
        return result.append(qualifier).toString();
    }

    /**
     * @param topicName the topic name of a PUBLISH
     * @return true if it is not empty and has no wildcards
     */
    public static boolean isValidTopicName(String topicName) {
        return !topicName.isEmpty()
            && topicName.indexOf('+') < 0
            && topicName.indexOf('#') < 0
            && topicName.indexOf('\0') < 0;
    }
}
