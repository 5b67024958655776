/*
 * Appends a value to a time series topic on behalf of a session. onRequest looks the path up in
 * the topic tree and passes the path, the topic (null when none is found), the data type and the
 * value to append. append checks UPDATE_TOPIC on the path unless the session is authorised on the
 * topic itself. It then fails with NoSuchTopicException or IncompatibleTopicException, or hands
 * the append to topicServices along with the session's principal.
 */
package com.dortaria.diffusion.topics.update.services;

import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.NoSuchTopicException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.Service;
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

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Services implementation for the {@link TimeSeriesAppendRequest}.
 *
 */
@Immutable
public final class TimeSeriesAppendService
    implements Service<TimeSeriesAppendRequest, TimeSeries.EventMetadata, AuthenticatedPrincipal> {

    /**
     * Source of the topic for each request path; findTopic may return null, and append handles
     * that case.
     */
    private final TopicTree topics;
    private final TopicServices topicServices;

    /**
     * Constructor.
     *
     * @param topicTree                 The topic tree
     * @param topicServices             Topic Services
     */
    public TimeSeriesAppendService(
        TopicTree topicTree,
        TopicServices topicServices) {

        this.topics = topicTree;
        this.topicServices = topicServices;
    }

    @Override
    public CompletionStage<TimeSeries.EventMetadata> onRequest(
        AuthenticatedPrincipal session,
        TimeSeriesAppendRequest request) {

        final String path = request.getTopicPath();
        final Topic topic = topics.findTopic(path);
        return append(
            session,
            path,
            topic,
            request.getDataType(),
            request.getValue());
    }

    private CompletionStage<TimeSeries.EventMetadata> append(
        AuthenticatedPrincipal session,
        @PathPermissions(
            value = PathPermission.UPDATE_TOPIC,
            unless = "isTopicOwner(topic, session)")
        String path,
        Topic topic,
        DataType<?> dataType,
        IBytes value) {

        // For a missing topic isTopicOwner is false, so the path permission is always checked
        // before the null test; NoSuchTopicException is reached only after that check.
        if (!isTopicOwner(topic, session)) {
            AccessControl.check(UPDATE_PERMISSIONS, path);
        }

        if (topic == null) {
            return CompletableFuture.failedFuture(new NoSuchTopicException(path));
        }
        else if (topic instanceof TimeSeriesTopic tst) {
            return topicServices
                .append(
                    tst,
                    session.getPrincipal(),
                    dataType,
                    value);

        }
        else {
             // Any other topic type fails with a message of the form "<topic type>: <path>".
             return CompletableFuture.failedFuture(
                new IncompatibleTopicException(topic.getTopicType() + ": " + path));
        }
    }

    private static final ImmutableEnumSet UPDATE_PERMISSIONS =
        ImmutableEnumSet.of(PathPermission.UPDATE_TOPIC);

    /**
     * Null-safe ownership test, used both by the explicit check and by the unless expression in
     * the parameter annotation.
     */
    private static boolean isTopicOwner(Topic topic, AuthenticatedPrincipal session) {
        return topic != null && topic.isPrincipalAuthorised(session);
    }
}
