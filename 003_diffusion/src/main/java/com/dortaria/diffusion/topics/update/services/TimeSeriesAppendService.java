/*
 * Handles a request to append a value to a time series topic for an authenticated session.
 * onRequest looks up the request's path in the topic tree and passes the path, topic, data type
 * and value to append, which decides access and reports the outcome through the callback. Sessions
 * for which the topic's isPrincipalAuthorised holds skip the UPDATE_TOPIC path check, and all
 * others go through AccessControl.check, including sessions that name a missing topic. Only a
 * TimeSeriesTopic reaches topicServices.append.
 */
package com.dortaria.diffusion.topics.update.services;

import com.dortaria.diffusion.client.features.TimeSeries.EventMetadata;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequest;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;

import net.jcip.annotations.Immutable;

/**
 * Command service used to append to a time series topic.
 *
 */
@Immutable
public final class TimeSeriesAppendService
    implements CommandService<TimeSeriesAppendRequest, EventMetadata, AuthenticatedPrincipal> {

    private final TopicTree topics;
    private final TopicServices topicServices;

    private static final ImmutableEnumSet PERMISSIONS = ImmutableEnumSet.of(PathPermission.UPDATE_TOPIC);

    /**
     * Constructor.
     *
     * @param topicTree The topic tree.
     * @param topicServices Topic services.
     */
    public TimeSeriesAppendService(TopicTree topicTree, TopicServices topicServices) {
        this.topics = topicTree;
        this.topicServices = topicServices;
    }

    @Override
    public void onRequest(
        AuthenticatedPrincipal session,
        TimeSeriesAppendRequest request,
        ServiceCallback<EventMetadata> callback) {

        final String path = request.getTopicPath();
        final Topic topic = topics.findTopic(path);
        append(session, path, topic, request.getDataType(), request.getValue(), callback);
    }

    /**
     * The unless expression in the annotation names isTopicOwner with the topic and session
     * parameters, which mirrors the explicit owner test at the top of the body.
     */
    private void append(
        AuthenticatedPrincipal session,
        @PathPermissions(value = PathPermission.UPDATE_TOPIC, unless = "isTopicOwner(topic, session)")
            String topicPath,
        Topic topic,
        DataType<?> dataType,
        IBytes value,
        ServiceCallback<EventMetadata> callback) {

        // The permission check runs before the null test. For a path with no topic, isTopicOwner
        // is false, so the UPDATE_TOPIC check happens before the missing-topic failure is
        // reported.
        if (!isTopicOwner(topic, session)) {
            AccessControl.check(PERMISSIONS, topicPath);
        }

        if (topic == null) {
            callback.fail(ErrorReasonException.MISSING_TOPIC, "No such topic: " + topicPath);
        }
        else if (!(topic instanceof TimeSeriesTopic)) {
            callback.fail(ErrorReasonException.INCOMPATIBLE_UPDATE, topic.getTopicType() + ": " + topicPath);
        }
        else {
            // The callback is bound to whatever topicServices.append returns, and the appended
            // event is attributed to the session's principal.
            callback.bind(topicServices.append(
                (TimeSeriesTopic) topic,
                session.getPrincipal(),
                dataType,
                value));
        }
    }

    private static boolean isTopicOwner(Topic topic, AuthenticatedPrincipal session) {
        // A null topic counts as not owned, so isPrincipalAuthorised is never called on a missing
        // topic and the caller goes through the permission check.
        return topic != null && topic.isPrincipalAuthorised(session);
    }
}
