package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Maps the specification of a source topic to the specification of the reference topics a topic view derives from
 * it: the view may change the topic type and override some properties. Properties that concern the life of the
 * source topic itself are not passed on.
 */
@Immutable
public final class TopicSpecificationMapping {

    /**
     * The properties that a topic view may override.
     */
    public static final Set<String> SUPPORTED_PROPERTIES = Set.of(
        "COMPRESSION",
        "CONFLATION",
        "DONT_RETAIN_VALUE",
        "PUBLISH_VALUES_ONLY",
        "TIDY_ON_UNSUBSCRIBE",
        "PRIORITY",
        "TIME_SERIES_RETAINED_RANGE",
        "TIME_SERIES_SUBSCRIPTION_RANGE");

    private static final Set<String> SOURCE_ONLY_PROPERTIES = Set.of("REMOVAL", "OWNER", "PERSISTENT", "_CREATOR");

    private static final String TIME_SERIES_PREFIX = "TIME_SERIES_";

    private final String theViewName;
    private final Map<String, String> thePropertyOverrides;
    private final TopicType theTopicType;

    /**
     * Constructor.
     *
     * @param viewName the name of the view
     * @param rangeParser the parser that has checked the time series range overrides
     * @param propertyOverrides the property overrides
     * @param topicType the topic type of the reference topics, or {@code null} for the type of the source topic
     */
    public TopicSpecificationMapping(
        String viewName,
        @SuppressWarnings("unused") TimeSeriesRangeParser rangeParser,
        Map<String, String> propertyOverrides,
        TopicType topicType) {
        theViewName = viewName;
        thePropertyOverrides = Map.copyOf(propertyOverrides);
        theTopicType = topicType;
    }

    /**
     * Map the specification of a source topic.
     *
     * @param source the source topic specification
     * @param topicServices creates the specification
     * @return the reference topic specification
     * @throws IllegalArgumentException if the mapped properties are not valid for the topic type
     */
    public InternalTopicSpecification<?> map(TopicSpecification source, TopicViewTopicServices topicServices)
        throws IllegalArgumentException {

        final TopicType sourceType = source.getType();
        final TopicType type = theTopicType == null ? sourceType : theTopicType;
        final Map<String, String> properties = new HashMap<>();
        source.getProperties().forEach((key, value) -> {
            final boolean timeSeriesPropertyLost = type != TopicType.TIME_SERIES && key.startsWith(TIME_SERIES_PREFIX);
            if (!SOURCE_ONLY_PROPERTIES.contains(key) && !timeSeriesPropertyLost) {
                properties.put(key, value);
            }
        });
        if (type == TopicType.TIME_SERIES && sourceType != TopicType.TIME_SERIES) {
            properties.put("TIME_SERIES_EVENT_VALUE_TYPE", sourceType.name().toLowerCase(Locale.ROOT));
        }
        properties.putAll(thePropertyOverrides);
        return topicServices.newInternalTopicSpecification(type, properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theViewName, thePropertyOverrides, theTopicType);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TopicSpecificationMapping)) {
            return false;
        }
        final TopicSpecificationMapping other = (TopicSpecificationMapping) obj;
        return theViewName.equals(other.theViewName) &&
            thePropertyOverrides.equals(other.thePropertyOverrides) &&
            theTopicType == other.theTopicType;
    }

    @Override
    public String toString() {
        return "TopicSpecificationMapping[" + theTopicType + ", " + thePropertyOverrides + "]";
    }
}
