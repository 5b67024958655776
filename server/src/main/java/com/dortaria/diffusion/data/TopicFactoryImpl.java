/*
 * Turns a topic specification into a topic object, after interning it through the specification
 * factory, where any IllegalArgumentException becomes a TopicAddSpecificationException. Plain
 * creation and creation with an unpublished value share one path. That path makes a time series
 * topic, with storage and subscription range parsed from the specification, or a universal topic
 * for every other type, and passes the value only when one is given. A reference topic first finds
 * the topic that actually holds its value. It is then built as a plain reference, a derived time
 * series reference or another derived reference, depending on whether its view needs its own value
 * or throttles.
 */
package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import net.jcip.annotations.Immutable;

/**
 * Creates topics of the kind their specifications and views describe: time series or other
 * topics holding their own values, plain or derived references made by topic views, and topics
 * mirrored from remote servers.
 */
@Immutable
public final class TopicFactoryImpl implements TopicFactory {

    private final TopicContext theContext;
    private final InternalTopicSpecificationFactory theSpecifications;
    private final TimeSeriesRangeParser theRangeParser;

    /**
     * Constructor.
     *
     * @param context the context of the topics
     * @param specifications makes the server's form of specifications
     * @param rangeParser parses time series range properties
     */
    public TopicFactoryImpl(
        TopicContext context,
        InternalTopicSpecificationFactory specifications,
        TimeSeriesRangeParser rangeParser) {
        theContext = context;
        theSpecifications = specifications;
        theRangeParser = rangeParser;
    }

    /**
     * Only the message of the IllegalArgumentException is kept; the original exception is not
     * chained as a cause.
     */
    private InternalTopicSpecification<?> intern(TopicSpecification specification)
        throws TopicAddSpecificationException {
        try {
            return theSpecifications.intern(specification);
        }
        catch (IllegalArgumentException e) {
            throw new TopicAddSpecificationException("Invalid topic specification: " + e.getMessage());
        }
    }

    @Override
    public UniversalTopic newTopic(
        int topicId,
        String path,
        TopicState initialState,
        boolean isReplicated,
        TopicSpecification specification,
        TopicRemovalMonitor removalMonitor) throws TopicAddSpecificationException {
        // A null value selects the constructors that take no initial value.
        return create(topicId, path, initialState, isReplicated, specification, removalMonitor, null);
    }

    @Override
    public UniversalTopic newTopicWithUnpublishedValue(
        int topicId,
        String path,
        TopicState initialState,
        boolean isReplicated,
        TopicSpecification specification,
        TopicRemovalMonitor removalMonitor,
        IBytes value) throws TopicAddSpecificationException {
        return create(topicId, path, initialState, isReplicated, specification, removalMonitor, value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private UniversalTopic create(
        int topicId,
        String path,
        TopicState initialState,
        boolean isReplicated,
        TopicSpecification specification,
        TopicRemovalMonitor removalMonitor,
        IBytes value) throws TopicAddSpecificationException {
        // A raw type is used because the value type is only known at run time, which lets the
        // unchecked assignment below give it the event form a time series topic needs.
        final InternalTopicSpecification internal = intern(specification);
        if (internal.getType() == TopicType.TIME_SERIES) {
            final InternalTopicSpecification<Event<IBytes>> timeSeries = internal;
            // Storage and subscription range are parsed again from the specification's properties
            // for each topic made.
            return value == null ?
                new TimeSeriesTopicImpl(
                    path, theContext, topicId, initialState, isReplicated, timeSeries,
                    TimeSeriesTopicImpl.getTimeSeriesStorage(internal, theRangeParser),
                    TimeSeriesTopicImpl.getSubscriptionRange(internal, theRangeParser),
                    removalMonitor) :
                new TimeSeriesTopicImpl(
                    path, theContext, topicId, initialState, isReplicated, timeSeries,
                    TimeSeriesTopicImpl.getTimeSeriesStorage(internal, theRangeParser),
                    TimeSeriesTopicImpl.getSubscriptionRange(internal, theRangeParser),
                    removalMonitor,
                    value);
        }
        // Every type other than time series, including the unknown type, becomes a
        // UniversalTopicImpl.
        return value == null ?
            new UniversalTopicImpl<>(path, theContext, topicId, initialState, isReplicated, internal, removalMonitor) :
            new UniversalTopicImpl<>(
                path, theContext, topicId, initialState, isReplicated, internal, removalMonitor, value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public ReferenceTopic newReferenceTopic(
        int topicId,
        String path,
        ReferenceSource matchedTopic,
        TopicState initialState,
        TopicSpecification specification,
        TopicViewModel topicView) throws TopicAddSpecificationException {
        final InternalTopicSpecification internal = intern(specification);
        // If the view matched a reference topic, the topic holding the value is taken from it. For
        // example, a view matching reference R whose value topic is S gets S as its value topic
        // and keeps R as its matched topic, so a chain of references reads from S directly.
        final ReferenceSource valueTopic = matchedTopic instanceof ReferenceTopic ?
            ((ReferenceTopic) matchedTopic).getValueTopic() :
            matchedTopic;
        // A plain reference reads its source's value, so only a derived one can throttle
        if (!topicView.needsIndependentValue() && topicView.getThrottling().isEmpty()) {
            // A reference that neither needs its own value nor throttles keeps both the value
            // topic and the matched topic.
            return new ReferenceTopicImpl(
                path, theContext, topicId, initialState, internal, valueTopic, matchedTopic, topicView);
        }
        // The remaining references are derived, and a derived time series reference gets its own
        // event storage and subscription range.
        if (internal.getType() == TopicType.TIME_SERIES) {
            return new DerivedTimeSeriesReferenceTopicImpl(
                path, theContext, topicId, initialState, internal, matchedTopic, valueTopic, topicView,
                TimeSeriesTopicImpl.getTimeSeriesStorage(internal, theRangeParser),
                TimeSeriesTopicImpl.getSubscriptionRange(internal, theRangeParser));
        }
        return new DerivedReferenceTopicImpl(
            path, theContext, topicId, initialState, internal, matchedTopic, valueTopic, topicView);
    }

    @Override
    public RemoteTopic newRemoteTopic(
        int topicId,
        String path,
        TopicSpecification specification,
        TopicRemovalMonitor removalMonitor,
        RemoteServerContext remoteServerContext) throws TopicAddSpecificationException {
        // A remote topic takes no topic context, initial state or replication flag here, only the
        // interned specification and the connection to the remote server.
        return new RemoteTopicImpl<>(path, topicId, intern(specification), removalMonitor, remoteServerContext);
    }
}
