/*
 * Builds the server's specification for a topic type and its properties, attaching the data type
 * of the topic's values, and interns each result so that equal specifications share one instance.
 * Time series topics are handled apart: a property names the data type of their event values, and
 * an event data type built around it is cached per value type. A specification already in server
 * form is interned as it is; any other is rebuilt from its type and properties, so it goes through
 * the same checks.
 */
package com.dortaria.diffusion.data;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.collections.InternSet;
import com.dortaria.diffusion.collections.WeakInternSet;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.datatype.internal.BytesDataType;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Creates the server's form of topic specifications, with the data types of their values, and
 * interns them so that equal specifications share one instance.
 */
@ThreadSafe
public final class InternalTopicSpecificationFactoryImpl implements InternalTopicSpecificationFactory {

    /**
     * Key of the property naming a time series topic's event value type; if it is absent, creating
     * a time series specification throws.
     */
    private static final String EVENT_VALUE_TYPE = "TIME_SERIES_EVENT_VALUE_TYPE";

    private final TopicTypeToDataType theDataTypes;
    private final InternSet<InternalTopicSpecification<?>> theInterned = new WeakInternSet<>();
    /**
     * Holds one event data type per value data type, made on first use by computeIfAbsent, so
     * every time series specification with the same value type holds the same event type instance.
     */
    private final Map<DataType<?>, TimeSeriesEventDataType<?>> theEventDataTypes = new ConcurrentHashMap<>();

    /**
     * Constructor.
     *
     * @param dataTypes gives the data type of each topic type
     */
    public InternalTopicSpecificationFactoryImpl(TopicTypeToDataType dataTypes) {
        theDataTypes = dataTypes;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public InternalTopicSpecification<?> newInternalTopicSpecification(
        TopicType topicType,
        Map<String, String> properties) throws IllegalArgumentException {
        if (topicType == TopicType.UNKNOWN_TOPIC_TYPE) {
            // The unknown topic type gets a shared constant without being interned or having its
            // properties read.
            return InternalTopicSpecificationImpl.UNKNOWN_TOPIC_TYPE_SPECIFICATION;
        }
        if (topicType == TopicType.TIME_SERIES) {
            final String valueTypeName = properties.get(EVENT_VALUE_TYPE);
            if (valueTypeName == null) {
                // The IllegalArgumentException is what TopicFactoryImpl turns into a
                // TopicAddSpecificationException.
                throw new IllegalArgumentException("Time series topics need the " + EVENT_VALUE_TYPE + " property");
            }
            // The property's text is turned into a topic type, and that type's data type becomes
            // the data type of the event values.
            final DataType<?> valueType = theDataTypes.get(DataTypesImpl.toTopicType(valueTypeName));
            // A time series topic holds its event values serialised, as the value type writes them.
            final DataType eventType = theEventDataTypes.computeIfAbsent(valueType,
                v -> new TimeSeriesEventDataType<>(v.getTypeName() + " event", BytesDataType.INSTANCE));
            // The event type becomes the specification's data type, and the value type is carried
            // alongside it.
            return theInterned.intern(new InternalTopicSpecificationImpl(topicType, eventType, valueType, properties));
        }
        // Any other type takes its data type straight from the topic type and has no separate
        // value type, hence the null.
        return theInterned.intern(
            new InternalTopicSpecificationImpl(topicType, theDataTypes.get(topicType), null, properties));
    }

    @Override
    public InternalTopicSpecification<?> intern(TopicSpecification specification) throws IllegalArgumentException {
        // An InternalTopicSpecification skips rebuilding and goes straight to the intern set.
        if (specification instanceof InternalTopicSpecification) {
            return theInterned.intern((InternalTopicSpecification<?>) specification);
        }
        return newInternalTopicSpecification(specification.getType(), specification.getProperties());
    }
}
