/*
 * Handles an edit to an existing event in a time series topic. onRequest first chooses an author
 * check from the session's rights, then looks up the topic. For a TimeSeriesTopic it passes the
 * new value, the original sequence and that check to topicServices.edit, and binds the result to
 * the callback. The topic owner, or a holder of the full edit rights, gets a check that accepts
 * any event. A holder of the own-events rights gets one that rejects events written by another
 * principal. Anyone else gets AccessDeniedException before the topic's existence is considered.
 */
package com.dortaria.diffusion.topics.update.services;

import com.dortaria.diffusion.client.features.TimeSeries.EventMetadata;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;

import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

/**
 * Service for processing {@link TimeSeriesEditRequest}.
 *
 */
@Immutable
public final class TimeSeriesEditService
    implements CommandService<TimeSeriesEditRequest, EventMetadata, AuthenticatedPrincipal> {
    /**
     * Rights that allow editing events whoever wrote them.
     */
    private static final ImmutableEnumSet<PathPermission> EDIT_ALL_EVENTS = ImmutableEnumSet.of(
            PathPermission.UPDATE_TOPIC,
            PathPermission.EDIT_TIME_SERIES_EVENTS);
    /**
     * Rights that allow editing only events whose author equals the requesting principal.
     */
    private static final ImmutableEnumSet<PathPermission> EDIT_OWN_EVENTS = ImmutableEnumSet.of(
            PathPermission.UPDATE_TOPIC,
            PathPermission.EDIT_OWN_TIME_SERIES_EVENTS);

    private final Authorisation authorisation;
    private final TopicTree topics;
    private final TopicServices topicServices;

    /**
     * Constructor.
     *
     * @param authorisation The authorisation handler for checking path permissions
     * @param topicTree The {@link TopicTree}
     * @param topicServices Topic services.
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
    public void onRequest(
        AuthenticatedPrincipal session,
        TimeSeriesEditRequest request,
        ServiceCallback<EventMetadata> callback) {
        String topicPath = request.getTopicPath();
        Topic topic = topics.findTopic(topicPath);
        String principal = session.getPrincipal();

        Consumer<EventMetadata> authorCheck;
        // Because && binds tighter than ||, this reads as (owner of an existing topic) or (has
        // EDIT_ALL_EVENTS). A null topic therefore depends on the permission lookups alone.
        if (topic != null && topic.isPrincipalAuthorised(session) ||
            authorisation.hasPathAccess(session, EDIT_ALL_EVENTS, topicPath)) {
           authorCheck = event -> { };
        }
        else if (authorisation.hasPathAccess(session, EDIT_OWN_EVENTS, topicPath)) {
            // For example, with principal "alice" holding only EDIT_OWN_EVENTS, an event whose
            // author is "bob" makes this consumer throw AccessDeniedException, while an event
            // authored by "alice" passes.
            authorCheck = event -> {
                if (!event.author().equals(principal)) {
                    throw new AccessDeniedException();
                }
            };
        }
        else {
            throw new AccessDeniedException();
        }

        // This is reached only after an author check was chosen, and a null topic cannot qualify
        // as owned. So MISSING_TOPIC is reported only to a session holding one of the two edit
        // permission sets.
        if (topic == null) {
            callback.fail(ErrorReasonException.MISSING_TOPIC, "No such topic: " + topicPath);
            return;
        }

        if (topic instanceof TimeSeriesTopic) {
            callback.bind(
                topicServices.edit(
                        (TimeSeriesTopic) topic,
                    principal,
                    request.getDataType(),
                    request.getValue(),
                    request.getOriginalSequence(),
                    authorCheck));
        }
        else {
            callback.fail(ErrorReasonException.INCOMPATIBLE_UPDATE, topic.getTopicType() + ": " + topicPath);
        }
    }
}
