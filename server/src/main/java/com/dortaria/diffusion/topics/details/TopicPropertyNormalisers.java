package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.Locale;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Normalises topic property values read from older stores, so that they are accepted by the current specification
 * rules: values are trimmed, boolean values lower-cased, the old boolean COMPRESSION values mapped to levels, and
 * CONFLATION values that a time series topic does not allow dropped.
 */
@Immutable
public final class TopicPropertyNormalisers {

    /**
     * The normalisers.
     */
    public static final TopicPropertyNormalisers NORMALISERS = new TopicPropertyNormalisers();

    private static final Set<String> BOOLEAN_PROPERTIES = Set.of(
        "PERSISTENT",
        "DONT_RETAIN_VALUE",
        "PUBLISH_VALUES_ONLY",
        "VALIDATE_VALUES",
        "TIDY_ON_UNSUBSCRIBE",
        "_ALERT");

    private final Normaliser theTimeSeriesNormaliser = (key, value) -> normalise(key, value, true);
    private final Normaliser theNormaliser = (key, value) -> normalise(key, value, false);

    private TopicPropertyNormalisers() {
    }

    /**
     * Normalises the value of a topic property.
     */
    @FunctionalInterface
    public interface Normaliser {

        /**
         * @param key the property key
         * @param value the property value
         * @return the normalised value, or {@code null} if the property should be dropped
         */
        String normaliseValue(String key, String value);
    }

    /**
     * @param topicType the topic type
     * @return the normaliser for the properties of topics of the type
     */
    public Normaliser normaliserFor(TopicType topicType) {
        return topicType == TopicType.TIME_SERIES ? theTimeSeriesNormaliser : theNormaliser;
    }

    private static String normalise(String key, String value, boolean timeSeries) {
        final String trimmed = value.trim();
        if (BOOLEAN_PROPERTIES.contains(key)) {
            return trimmed.toLowerCase(Locale.ROOT);
        }
        switch (key) {
        case "COMPRESSION":
            if ("true".equalsIgnoreCase(trimmed)) {
                return "medium";
            }
            return "false".equalsIgnoreCase(trimmed) ? "off" : trimmed.toLowerCase(Locale.ROOT);
        case "CONFLATION":
            final String conflation = trimmed.toLowerCase(Locale.ROOT);
            if (timeSeries && ("conflate".equals(conflation) || "always".equals(conflation))) {
                return null;
            }
            return conflation;
        default:
            return trimmed;
        }
    }
}
