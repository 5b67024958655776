package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public interface InternalTopicSpecification<V> extends TopicSpecification {

    /**
     * @return Whether this topic type retains its value.
     */
    boolean retainsValue();

    /**
     * @return Whether this topic type publishes values only.
     */
    boolean publishesValuesOnly();

    /**
     * @return Whether this topic type validates values.
     */
    boolean validatesValues();

    /**
     * @return Whether this topic is persistent.
     */
    boolean isPersistent();

    /**
     * The conflation policy for this topic type.
     *
     * @return The conflation policy.
     */
    ConflationPolicy getConflationPolicy();

    /**
     * @return The compression level for this topic type.
     */
    int getCompressionLevel();

    /**
     * Is this principal authorised for topics of this specification.
     *
     * @param authenticatedPrincipal The principal.
     * @return Whether this principal is authorised.
     */
    boolean isPrincipalAuthorised(AuthenticatedPrincipal authenticatedPrincipal);

    /**
     * @return Whether this topic type tidies on unsubscribe.
     */
    boolean tidiesOnUnsubscribe();

    /**
     * @return a serialised form of the specification's properties.
     */
    IBytes getSerialisedProperties();

    /**
     * Returns whether this topic specification equals the given topic specification, apart from the
     * '_CREATOR' property, if present, which is ignored.
     *
     * @param specification The specification to compare.
     * @return Whether the topic specification is equal ignoring '_CREATOR' property.
     */
    boolean equalsIgnoringCreator(TopicSpecification specification);

    /**
     * Determines whether the provided map contains any properties associated with lifecycle.
     *
     * @param properties The properties map to test.
     * @return Whether the properties contain any of the PERSISTENT, REMOVAL or OWNER properties.
     */
    static boolean containsLifecycleProperties(Map<String, String> properties) {
        // Only the presence of each key is tested, so a lifecycle key counts whatever its value. A
        // null map throws NullPointerException.
        return properties.containsKey("PERSISTENT")
            || properties.containsKey("REMOVAL")
            || properties.containsKey("OWNER");
    }

    /**
     * The implementation falls back to DEFAULT when PRIORITY is absent or unrecognised.
     */
    TopicPriority getTopicPriority();

    /**
     * @return whether the _ALERT property marks this as an alert topic
     */
    boolean isAlertTopic();

    /**
     * Write the serialised properties.
     *
     * @param out the stream to write to
     * @throws IOException if the stream fails
     */
    void serialiseProperties(OutputStream out) throws IOException;

    /**
     * This is null for the specification of unknown topic type.
     */
    DataType<V> getDataType();

    /**
     * This may be null. The unknown topic type specification passes null.
     */
    DataType<?> getTimeSeriesValueDataType();

    /**
     * Conflation policy.
     */
    enum ConflationPolicy {
        /**
         * This is the default for time series topics. CONFLATE and ALWAYS are rejected for them.
         */
        OFF,

        CONFLATE,

        UNSUBSCRIBE,

        ALWAYS
    }

    /**
     * The priorities at which this topic's updates should be published.
     */
    enum TopicPriority {
        /**
         * Low priority.
         */
        LOW,

        /**
         * Default priority.
         */
        DEFAULT,

        /**
         * High priority.
         */
        HIGH
    }
}
