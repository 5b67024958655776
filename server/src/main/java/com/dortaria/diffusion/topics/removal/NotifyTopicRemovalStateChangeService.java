/*
 * Handles a TopicRemovalStateChangeEvent sent by a remote server client. The handler throws
 * AccessDeniedException for any other kind of client. Otherwise it looks up the topic by id in the
 * topic tree, checks READ_TOPIC permission on it, and records the event's satisfied flag against
 * that topic on the client. An unknown topic id is ignored. Whenever no exception is thrown, the
 * returned stage is already completed with null.
 */
package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateChangeEvent;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Notify topic removal state change service.
 */
@Immutable
public final class NotifyTopicRemovalStateChangeService
        implements Service<TopicRemovalStateChangeEvent, Void, InternalClient> {
    private final TopicTree theTopicTree;

    /**
     * One permission set, built once and reused by every access check.
     */
    private static final ImmutableEnumSet READ_TOPIC_PERMISSIONS = ImmutableEnumSet.of(PathPermission.READ_TOPIC);

    /**
     * Constructor.
     *
     * @param topicTree the topic tree
     */
    public NotifyTopicRemovalStateChangeService(TopicTree topicTree) {
        theTopicTree = topicTree;
    }

    @Override
    public CompletionStage<Void> onRequest(InternalClient client, TopicRemovalStateChangeEvent message) {
        // This check runs before the topic lookup, so other clients are denied even for unknown
        // topic ids.
        if (!client.isRemoteServerClient()) {
            // Only remote server clients can do this
            throw new AccessDeniedException();
        }

        // A null topic records nothing, and the request still completes normally.
        Topic topic = theTopicTree.getTopicById(message.getTopicId());
        if (topic != null) {
            // checkAccess runs as an argument, so a denial throws before the client's removal
            // state changes.
            client.setRemoteTopicRemovalState(checkAccess(topic), message.isSatisfied());
        }
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Check access to a topic.
     *
     * @param topic the topic
     * @return the topic
     */
    private static Topic checkAccess(
            @PathPermissions(PathPermission.READ_TOPIC)
            Topic topic) {
        // Throws if no permission
        AccessControl.check(READ_TOPIC_PERMISSIONS, topic);

        // Returns the topic so the check can be used inline as an argument.
        return topic;
    }
}
