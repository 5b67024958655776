/*
 * Handles a request to remove a topic view by name: each entry point checks the MODIFY_TOPIC_VIEWS
 * global permission, then passes the removal to the topic view services and returns their future.
 */
package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletionStage;

/**
 * Remove a topic view.
 *
 */
public final class RemoveTopicViewService implements Service {
    private static final ImmutableEnumSet PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_TOPIC_VIEWS);

    private final TopicViewServices topicViewServices;

    /**
     * Constructor.
     *
     * @param topicViewServices
     */
    public RemoveTopicViewService(TopicViewServices topicViewServices) {
        this.topicViewServices = topicViewServices;
    }

    @GlobalPermissions(GlobalPermission.MODIFY_TOPIC_VIEWS)
    public CompletionStage<Void> onRequest(
        SessionDescription session,
        String viewName) {
        AccessControl.check(PERMISSIONS);
        return topicViewServices.removeTopicView(session, viewName);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions(GlobalPermission.MODIFY_TOPIC_VIEWS)
    public CompletionStage onRequest(Object session, Object viewName) {
        AccessControl.check(PERMISSIONS);
        // The untyped entry point checks the permission, then casts and calls the typed overload,
        // which checks it again; arguments of other types throw ClassCastException.
        return onRequest((SessionDescription) session, (String) viewName);
    }
}
