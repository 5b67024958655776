package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * An immutable internal implementation of the topic properties with more complete properties.
 *
 * @param <V> The value type of this topic type.
 */
public final class InternalTopicSpecificationImpl<V> extends TopicSpecificationImpl implements InternalTopicSpecification<V> {

    /**
     * Every OWNER value must start with this prefix. The rest is a quoted, escaped principal name.
     */
    private static final String OWNER_PROPERTY_PREFIX = "$Principal is ";

    /**
     * The conflation policy for this topic type.
     */
    private final ConflationPolicy theConflationPolicy;

    /**
     * The chosen compression level or {@link Deflater#DEFAULT_COMPRESSION} for compression on but no specific level.
     */
    private final byte compressionLevel;

    /**
     * Whether this topic type retains its latest valid value.
     */
    private final boolean thisRetainsValue;

    /**
     * The authorised principal for this topic type.
     */
    private final String theAuthorisedPrincipal;

    /**
     * Is this a persistent topic?
     */
    private final boolean thisIsPersistent;

    /**
     * Whether this topic type exposes the topic value only for publication.
     */
    private final boolean thisPublishesValuesOnly;

    /**
     * Whether this topic type validates its values.
     */
    private final boolean thisValidatesValues;

    /**
     * Whether this topic type tidies on unsubscribe.
     */
    private final boolean thisTidiesOnUnsubscribe;

    /**
     * Data type.
     */
    private final DataType<V> dataType;

    /**
     * Time series value data type.
     */
    private final DataType<?> timeSeriesValueDataType;

    /**
     * The specification properties in serialised form.
     */
    private final IBytes theSerialisedProperties;

    /**
     * The priority with which this topic's updates should be published.
     */
    private final TopicPriority priority;

    /**
     * @param type The type of topic.
     * @param dataType The topic data type.
     * @param timeSeriesValueDataType The time series value data type.
     * @param properties The properties of the topic type.
     * @throws IllegalArgumentException If some property values are invalid.
     */
    public InternalTopicSpecificationImpl(
            TopicType type,
            DataType<V> dataType,
            DataType<?> timeSeriesValueDataType,
            Map<String, String> properties)
                throws IllegalArgumentException {
        // The superclass is built first. All parsing and serialisation below reads its
        // getProperties(), not the caller's map.
        super(properties, type);

        this.dataType = dataType;
        this.timeSeriesValueDataType = timeSeriesValueDataType;

        final Map<String, String> filteredProperties = getProperties();

        // Parse properties
        this.compressionLevel = parseCompressionLevel(filteredProperties.get("COMPRESSION"));
        this.theConflationPolicy = parseConflationPolicy(
            type,
            filteredProperties.get("CONFLATION"));
        // The value is retained unless DONT_RETAIN_VALUE is "true" (any case). An absent key or
        // any other text keeps retention on.
        this.thisRetainsValue = !Boolean
            .parseBoolean(filteredProperties.get("DONT_RETAIN_VALUE"));
        this.theAuthorisedPrincipal = parseOwnerProperty(filteredProperties.get("OWNER"));
        // PERSISTENT defaults to true only when the key is absent. Any value other than "true"
        // (any case), such as "yes", makes the topic non-persistent.
        this.thisIsPersistent = Boolean
            .parseBoolean(filteredProperties.getOrDefault("PERSISTENT", Boolean.TRUE.toString()));
        this.thisTidiesOnUnsubscribe = Boolean
            .parseBoolean(filteredProperties.get("TIDY_ON_UNSUBSCRIBE"));
        // Not retaining a value forces publish-values-only whatever PUBLISH_VALUES_ONLY says, so
        // this must be set after thisRetainsValue.
        this.thisPublishesValuesOnly = !thisRetainsValue
            || Boolean.parseBoolean(filteredProperties.get("PUBLISH_VALUES_ONLY"));
        this.thisValidatesValues = Boolean.parseBoolean(filteredProperties.get("VALIDATE_VALUES"));
        // An unrecognised PRIORITY falls back to DEFAULT instead of throwing, unlike COMPRESSION
        // and CONFLATION.
        priority = parsePriority(filteredProperties.get("PRIORITY"));

        // Create serialised form of properties
        final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
        // The properties are serialised once here, so getSerialisedProperties and
        // serialiseProperties always give the same bytes without rewriting them.
        try {
            AbstractSerialiser.writeStringMap(out, filteredProperties);
        } catch (IOException ex) {
            // An IOException is treated as a programming error. It surfaces as AssertionError, not
            // as the IllegalArgumentException used for bad input.
            throw new AssertionError(ex);
        }
        theSerialisedProperties = out.toIBytes();
    }

    /**
     * Parse the COMPRESSION property value.
     *
     * @param property The property value.
     * @return The chosen compression level ({@link Deflater#DEFAULT_COMPRESSION} if compression on but no specific
     *     level).
     * @throws IllegalArgumentException If compression scheme is unknown.
     */
    private static byte parseCompressionLevel(String property) throws IllegalArgumentException {
        // An absent COMPRESSION means low compression (BEST_SPEED, level 1), not compression off.
        if (property == null || "low".equalsIgnoreCase(property)) {
            return Deflater.BEST_SPEED;
        }
        // This gives level 0.
        if ("off".equalsIgnoreCase(property)
            || "false".equalsIgnoreCase(property)) {
            return Deflater.NO_COMPRESSION;
        }
        // This gives -1, the Deflater sentinel for its default level. Callers of
        // getCompressionLevel must therefore allow a negative value. It fits in the byte field.
        if ("medium".equalsIgnoreCase(property) || "true"
            .equalsIgnoreCase(property)) {
            return Deflater.DEFAULT_COMPRESSION;
        }
        if ("high".equalsIgnoreCase(property)) {
            // This gives level 9.
            return Deflater.BEST_COMPRESSION;
        }
        // All matching is case-insensitive. Any other value is rejected.
        throw new IllegalArgumentException("Invalid COMPRESSION property value '" + property + "'");
    }

    /**
     * Determine the {@link ConflationPolicy} from the value of the CONFLATION property and
     * the topic type.
     *
     * @param type The type of topic.
     * @param conflationProperty The value of the CONFLATION property.
     * @return The {@link ConflationPolicy}.
     * @throws IllegalArgumentException If the property value is invalid or incompatible with the topic type.
     */
    private static ConflationPolicy parseConflationPolicy(TopicType type, String conflationProperty)
        throws IllegalArgumentException {
        // An absent CONFLATION gives OFF for time series topics and CONFLATE for all other types.
        if (conflationProperty == null) {
            return type == TopicType.TIME_SERIES ? ConflationPolicy.OFF : ConflationPolicy.CONFLATE;
        }
        if ("conflate".equalsIgnoreCase(conflationProperty)) {
            if (type != TopicType.TIME_SERIES) {
                return ConflationPolicy.CONFLATE;
            } else {
                throw new IllegalArgumentException(
                    "The CONFLATION property value 'conflate' is not "
                        + "allowed for time series topics");
            }
        }
        // OFF and UNSUBSCRIBE are accepted for every topic type.
        if ("off".equalsIgnoreCase(conflationProperty)) {
            return ConflationPolicy.OFF;
        }
        if ("unsubscribe".equalsIgnoreCase(conflationProperty)) {
            return ConflationPolicy.UNSUBSCRIBE;
        }
        if ("always".equalsIgnoreCase(conflationProperty)) {
            if (type != TopicType.TIME_SERIES) {
                return ConflationPolicy.ALWAYS;
            } else {
                throw new IllegalArgumentException(
                    "The CONFLATION property value 'always' is not "
                        + "allowed for time series topics");
            }
        }
        // Any unrecognised value is rejected, whatever the topic type.
        throw new IllegalArgumentException("Invalid CONFLATION property value '" + conflationProperty + "'");
    }

    /**
     * Parses the OWNER property value.
     *
     * @param property The value of the OWNER property.
     * @return The owner principal, or null.
     * @throws IllegalArgumentException if the owner property is invalid.
     */
    private static String parseOwnerProperty(String property) throws IllegalArgumentException {
        if (property != null) {
            if (!property.startsWith(OWNER_PROPERTY_PREFIX)) {
                throw new IllegalArgumentException(
                    "OWNER property value does not begin with '" + OWNER_PROPERTY_PREFIX + "'");
            }
            // Unquoting errors are rethrown with a fixed message, so the original cause is not
            // kept.
            try {
                return PropertyUtils.unquoteAndUnescape(property.substring(OWNER_PROPERTY_PREFIX.length()));
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("OWNER property invalid principal name format");
            }
        }
        return null;
    }

    /**
     * Parses the PRIORITY property value.
     *
     * @param property The value of the property.
     * @return The priority the topic should be published at.
     */
    private static TopicPriority parsePriority(String property) {
        // A null property matches no name, because equalsIgnoreCase(null) is false, so it yields
        // DEFAULT.
        for (TopicPriority priority: TopicPriority.values()) {
            if (priority.name().equalsIgnoreCase(property)) {
                return priority;
            }
        }
        return TopicPriority.DEFAULT;
    }

    @Override
    public ConflationPolicy getConflationPolicy() {
        return theConflationPolicy;
    }

    @Override
    public int getCompressionLevel() {
        return compressionLevel;
    }

    @Override
    public boolean retainsValue() {
        return thisRetainsValue;
    }

    @Override
    public boolean publishesValuesOnly() {
        return thisPublishesValuesOnly;
    }

    @Override
    public boolean isPersistent() {
        return thisIsPersistent;
    }

    @Override
    public boolean isPrincipalAuthorised(AuthenticatedPrincipal authenticatedPrincipal) {
        // Without an OWNER property no principal passes this check, and the argument is then never
        // dereferenced. With an owner set, the argument must be non-null.
        return theAuthorisedPrincipal != null && theAuthorisedPrincipal.equals(authenticatedPrincipal.getPrincipal());
    }

    @Override
    public boolean validatesValues() {
        return thisValidatesValues;
    }

    @Override
    public boolean tidiesOnUnsubscribe() {
        return thisTidiesOnUnsubscribe;
    }

    @Override
    public IBytes getSerialisedProperties() {
        return theSerialisedProperties;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @Override
    public boolean equalsIgnoringCreator(TopicSpecification specification) {
        // Specifications of different types are never equal, even with identical properties.
        if (specification == null || getType() != specification.getType()) {
            return false;
        } else {
            Map<String, String> myProperties = getProperties();
            Map<String, String> otherProperties = specification.getProperties();
            // Only the value of _CREATOR is ignored. Both maps must still have the same number of
            // entries, so _CREATOR present on only one side makes them unequal.
            if (myProperties.size() != otherProperties.size()) {
                return false;
            } else {
                for (Map.Entry<String, String> entry: myProperties.entrySet()) {
                    String key = entry.getKey();
                    if (!"_CREATOR".equals(key) && !(entry.getValue().equals(otherProperties.get(key)))) {
                        return false;
                    }
                }
                return true;
            }
        }
    }

    @Override
    public TopicPriority getTopicPriority() {
        return priority;
    }

    @Override
    public DataType<V> getDataType() {
        return dataType;
    }

    @Override
    public DataType<?> getTimeSeriesValueDataType() {
        return timeSeriesValueDataType;
    }

    @Override
    public void serialiseProperties(OutputStream out) throws IOException {
        // This writes the bytes cached at construction.
        theSerialisedProperties.copyTo(out);
    }

    /**
     * Specification for topics of unknown type.
     */
    public static final InternalTopicSpecification<?> UNKNOWN_TOPIC_TYPE_SPECIFICATION =
        new InternalTopicSpecificationImpl<>(
            TopicType.UNKNOWN_TOPIC_TYPE,
            null,
            null,
            Collections.emptyMap());
}
