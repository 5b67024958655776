/*
 * Edits an existing time series event, deciding how far the session may edit before the topic is
 * examined. onRequest finds the topic and then chooses an author check. The check is a no-op when
 * the session is authorised on the topic or passes hasPathAccess for EDIT_ALL_EVENTS. It compares
 * the event author with the session principal when the session passes EDIT_OWN_EVENTS, and
 * otherwise AccessDeniedException is thrown. Only after that does the method fail for a missing or
 * non-time-series topic, or hand the edit and its author check to topicServices.
 */
package com.dortaria.diffusion.topics.update.services;

import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.NoSuchTopicException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

/**
 * Services implementation for the {@link TimeSeriesEditRequest}.
 *
 */
@Immutable
public final class TimeSeriesEditService implements Service<TimeSeriesEditRequest, TimeSeries.EventMetadata, AuthenticatedPrincipal> {

    /**
     * Permissions allowing any event to be edited without an author check.
     */
    private static final ImmutableEnumSet<PathPermission> EDIT_ALL_EVENTS = ImmutableEnumSet.of(
            PathPermission.UPDATE_TOPIC,
            PathPermission.EDIT_TIME_SERIES_EVENTS);

    /**
     * Permissions allowing only the principal's own events to be edited.
     */
    private static final ImmutableEnumSet<PathPermission> EDIT_OWN_EVENTS = ImmutableEnumSet.of(
            PathPermission.UPDATE_TOPIC,
            PathPermission.EDIT_OWN_TIME_SERIES_EVENTS);

    /**
     * Answers whether the session holds a permission set on the topic path, which decides which
     * author check is chosen.
     */
    private final Authorisation authorisation;
    private final TopicTree topics;
    private final TopicServices topicServices;

    /**
     * Constructor.
     *
     * @param authorisation             The {@link Authorisation}
     * @param topicTree                 The topic tree
     * @param topicServices             Topic Services
     */
    public TimeSeriesEditService(
        Authorisation authorisation,
        TopicTree topicTree,
        TopicServices topicServices) {
        this.authorisation = authorisation;
        this.topics = topicTree;
        this.topicServices = topicServices;
    }

    @Override
    public CompletionStage<TimeSeries.EventMetadata> onRequest(
        AuthenticatedPrincipal session,
        TimeSeriesEditRequest request) {

        final String topicPath = request.getTopicPath();
        final Topic topic = topics.findTopic(topicPath);
        final String principal = session.getPrincipal();

        // The author check is chosen before the topic is confirmed to exist, so a session with
        // none of the permissions gets AccessDeniedException even for a missing path.
        final Consumer<TimeSeries.EventMetadata> authorCheck;
        if ((topic != null && topic.isPrincipalAuthorised(session))
                || authorisation.hasPathAccess(session, EDIT_ALL_EVENTS, topicPath)) {
            // Principal can edit any event in the stream
            authorCheck = event -> { };
        }
        else if (authorisation.hasPathAccess(session, EDIT_OWN_EVENTS, topicPath)) {
            // Principal can edit own events in the stream
            authorCheck = event -> {
                // Check the event author
                if (!event.author().equals(principal)) {
                    // Thrown inside a Consumer, whose accept declares no checked exceptions, so
                    // AccessDeniedException is unchecked here.
                    throw new AccessDeniedException();
                }
            };
        }
        else {
            // Thrown directly from onRequest instead of being returned as a failed future, unlike
            // the topic errors below.
            throw new AccessDeniedException();
        }

        // A null topic gets this far only through one of the hasPathAccess grants, because the
        // ownership test needs a topic.
        if (topic == null) {
            return CompletableFuture.failedFuture(
                new NoSuchTopicException("No such topic: " + topicPath));
        }
        else if (topic instanceof TimeSeriesTopic tst) {
            // The author check goes to edit together with the principal, data type, value and
            // original sequence from the request.
            return topicServices.edit(
                tst,
                principal,
                request.getDataType(),
                request.getValue(),
                request.getOriginalSequence(),
                authorCheck);
        }
        else {
             // Any other topic type fails with a message of the form "<topic type>: <path>".
             return CompletableFuture.failedFuture(
                new IncompatibleTopicException(topic.getTopicType() + ": " + topicPath));
        }
    }
}
