/*
 * Turns a topic's property map into fixed, typed settings at construction: compression level,
 * conflation policy, value retention, owner, persistence, alert flag, tidy-on-unsubscribe,
 * values-only publishing, validation and priority. It also encodes the same map once into bytes
 * for later reuse. The parsing helpers throw IllegalArgumentException on bad values, and that
 * exception propagates out of the constructor. The getters only return the precomputed values, and
 * serialiseProperties copies the cached bytes. equalsIgnoringCreator compares topic type and
 * properties but treats _CREATOR as matching whenever both sides have it.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;

/**
 * A topic specification.
 *
 */
public final class InternalTopicSpecificationImpl<V>
        extends TopicSpecificationImpl
        implements InternalTopicSpecification<V> {
    /**
     * An OWNER value must start with this exact, case-sensitive prefix. The remainder is passed to
     * PropertyUtils.unquoteAndUnescape to get the principal name.
     */
    private static final String OWNER_PROPERTY_PREFIX = "$Principal is ";

    /**
     * Shared specification with an unknown topic type, null data types and an empty property map.
     */
    public static final InternalTopicSpecification<?> UNKNOWN_TOPIC_TYPE_SPECIFICATION =
            new InternalTopicSpecificationImpl<>(TopicType.UNKNOWN_TOPIC_TYPE, null, null, Collections.emptyMap());

    private final ConflationPolicy theConflationPolicy;
    private final byte compressionLevel;
    private final boolean thisRetainsValue;
    private final String theAuthorisedPrincipal;
    private final boolean thisIsPersistent;
    private final boolean thisIsAlertTopic;
    private final boolean thisPublishesValuesOnly;
    private final boolean thisValidatesValues;
    private final boolean thisTidiesOnUnsubscribe;
    private final DataType<V> dataType;
    private final DataType<?> timeSeriesValueDataType;
    /**
     * Encoded once in the constructor, so getSerialisedProperties and serialiseProperties never
     * re-encode the map.
     */
    private final IBytes theSerialisedProperties;
    private final TopicPriority priority;

    /**
     * Constructor.
     *
     * @param type the topic type
     * @param dataType the data type
     * @param timeSeriesValueDataType the time series value data type
     * @param properties the topic properties
     */
    public InternalTopicSpecificationImpl(
            TopicType type,
            DataType<V> dataType,
            DataType<?> timeSeriesValueDataType,
            Map<String, String> properties)
            throws IllegalArgumentException {
        super(properties, type);
        this.dataType = dataType;
        this.timeSeriesValueDataType = timeSeriesValueDataType;

        // Reads the map through getProperties() rather than the constructor argument, so parsing
        // and encoding both use the map the superclass holds.
        Map<String, String> filteredProperties = getProperties();

        compressionLevel = parseCompressionLevel(filteredProperties.get("COMPRESSION"));
        theConflationPolicy = parseConflationPolicy(type, filteredProperties.get("CONFLATION"));
        // Boolean.parseBoolean is true only for "true" ignoring case. So an absent
        // DONT_RETAIN_VALUE, or a value such as "yes", means values are retained.
        thisRetainsValue = !Boolean.parseBoolean(filteredProperties.get("DONT_RETAIN_VALUE"));
        theAuthorisedPrincipal = parseOwnerProperty(filteredProperties.get("OWNER"));
        // Unlike the other flags, PERSISTENT defaults to true when absent. Any present value other
        // than "true" ignoring case gives false, e.g. "yes" gives false.
        thisIsPersistent = Boolean.parseBoolean(filteredProperties.getOrDefault("PERSISTENT", "true"));
        thisIsAlertTopic = Boolean.parseBoolean(filteredProperties.getOrDefault("_ALERT", "false"));
        thisTidiesOnUnsubscribe = Boolean.parseBoolean(filteredProperties.get("TIDY_ON_UNSUBSCRIBE"));
        // For example, DONT_RETAIN_VALUE=true gives true here even when PUBLISH_VALUES_ONLY=false.
        thisPublishesValuesOnly = !thisRetainsValue // Not retaining values implies publishing values only
                || Boolean.parseBoolean(filteredProperties.get("PUBLISH_VALUES_ONLY"));
        thisValidatesValues = Boolean.parseBoolean(filteredProperties.get("VALIDATE_VALUES"));
        // An absent or unrecognised PRIORITY falls back to DEFAULT rather than throwing.
        priority = parsePriority(filteredProperties.get("PRIORITY"));

        IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
        try {
            EncodedDataCodec.writeStringMap(out, filteredProperties);
        } catch (IOException ex) {
            // Can't happen
            throw new AssertionError(ex);
        }
        // The bytes are captured only after writeStringMap has written the whole map.
        theSerialisedProperties = out.toIBytes();
    }

    /**
     * Matching ignores case: absent or "low" gives 1, "off" or "false" gives 0, "medium" or "true"
     * gives -1, and "high" gives 9. For example, "HIGH" gives 9, while "max" throws.
     */
    private static byte parseCompressionLevel(String property) throws IllegalArgumentException {
        if (property == null || "low".equalsIgnoreCase(property)) {
            return (byte) 1;
        }
        if ("off".equalsIgnoreCase(property) || "false".equalsIgnoreCase(property)) {
            return (byte) 0;
        }
        if ("medium".equalsIgnoreCase(property) || "true".equalsIgnoreCase(property)) {
            return (byte) -1;
        }
        if ("high".equalsIgnoreCase(property)) {
            return (byte) 9;
        }

        throw new IllegalArgumentException("Invalid COMPRESSION property value '" + property + "'");
    }

    /**
     * With no value, the default depends on type: TIME_SERIES gets OFF and other types get
     * CONFLATE. "off" and "unsubscribe" are accepted for any type, but "conflate" and "always"
     * throw for time series topics.
     */
    private static ConflationPolicy parseConflationPolicy(TopicType type, String property)
        throws IllegalArgumentException {
        if (property == null) {
            return type == TopicType.TIME_SERIES ? ConflationPolicy.OFF : ConflationPolicy.CONFLATE;
        } else if ("conflate".equalsIgnoreCase(property)) {
            if (type != TopicType.TIME_SERIES) {
                return ConflationPolicy.CONFLATE;
            }

            throw new IllegalArgumentException("The CONFLATION property value 'conflate' is not allowed " +
                "for time series topics");
        } else if ("off".equalsIgnoreCase(property)) {
            return ConflationPolicy.OFF;
        } else if ("unsubscribe".equalsIgnoreCase(property)) {
            return ConflationPolicy.UNSUBSCRIBE;
        } else if ("always".equalsIgnoreCase(property)) {
            if (type != TopicType.TIME_SERIES) {
                return ConflationPolicy.ALWAYS;
            }

            throw new IllegalArgumentException("The CONFLATION property value 'always' is not allowed " +
                "for time series topics");
        }

        throw new IllegalArgumentException("Invalid CONFLATION property value '" + property + "'");
    }

    /**
     * A null property gives null, which makes isPrincipalAuthorised false for every principal. A
     * failure to unquote is rethrown with a message naming the OWNER property.
     */
    private static String parseOwnerProperty(String property) throws IllegalArgumentException {
        if (property != null) {
            if (!property.startsWith(OWNER_PROPERTY_PREFIX)) {
                throw new IllegalArgumentException(
                    "OWNER property value does not begin with '" + OWNER_PROPERTY_PREFIX + "'");
            }

            try {
                return PropertyUtils.unquoteAndUnescape(property.substring(OWNER_PROPERTY_PREFIX.length()));
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("OWNER property invalid principal name format");
            }
        }

        return null;
    }

    /**
     * Compares enum constant names ignoring case. A null property matches no constant, because
     * equalsIgnoreCase(null) is false, so it yields DEFAULT.
     */
    private static TopicPriority parsePriority(String property) {
        for (TopicPriority priority : TopicPriority.values()) {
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
        // Widens the stored byte, so the result is one of -1, 0, 1 or 9.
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
    public boolean isAlertTopic() {
        return thisIsAlertTopic;
    }

    @Override
    public boolean isPrincipalAuthorised(AuthenticatedPrincipal principal) {
        // Requires an exact, case-sensitive match between the OWNER name and the principal's name.
        return theAuthorisedPrincipal != null
                && theAuthorisedPrincipal.equals(principal.getPrincipal());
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
        theSerialisedProperties.copyTo(out);
    }

    @Override
    public boolean equalsIgnoringCreator(TopicSpecification other) {
        // A null argument or a different topic type is never equal.
        if (other == null || this.getType() != other.getType()) {
            return false;
        }

        Map<String, String> myProperties = this.getProperties();
        Map<String, String> otherProperties = other.getProperties();

        // The loop walks only this map's keys. With equal sizes, finding every key in the other
        // map proves the key sets are the same.
        if (myProperties.size() != otherProperties.size()) {
            // Definitely not equal
            return false;
        }

        // We have the same number of properties, so we can now just compare all the values
        // pair-by-pair, ignoring the _CREATOR property
        for (Map.Entry<String, String> entry : myProperties.entrySet()) {
            String key = entry.getKey();
            // _CREATOR only needs to be present on both sides, and its value may differ. For
            // example, {A=1,_CREATOR=x} equals {A=1,_CREATOR=y}, but {A=1,_CREATOR=x} does not
            // equal {A=1,B=x}.
            if ("_CREATOR".equals(key)
                    ? !otherProperties.containsKey(key)
                    : !entry.getValue().equals(otherProperties.get(key))) {
                return false;
            }
        }

        return true;
    }
}
