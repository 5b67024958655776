/*
 * Handles a RemoveOwnedTopicsRequest by passing its selector expression unparsed to the
 * replication topic services. The removal call runs as the principal carried in the request, and
 * the stage it returns, which reports the outcome as a Boolean, is handed back.
 */
package com.dortaria.diffusion.replication.topic.services;

import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.topic.ReplicationTopicServices;

import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;

/**
 * Topic Removal Service to remove all local topics under
 * a node in a cluster.
 *
 */
public final class OwnedTopicRemovalService implements Service<RemoveOwnedTopicsRequest, Boolean, Object> {
    private static final Logger LOG = I18nLogger.getLogger(OwnedTopicRemovalService.class);

    /**
     * The replication topic services.
     */
    private final ReplicationTopicServices topicServices;

    /**
     * Create topic removal service.
     *
     * @param topicServices topic services
     */
    public OwnedTopicRemovalService(ReplicationTopicServices topicServices) {
        this.topicServices = topicServices;
    }

    @Override
    public CompletionStage<Boolean> onRequest(Object session, RemoveOwnedTopicsRequest command) {
        LOG.trace("Owned Topic Removal Service invoked for {}", command);
        // The try-with-resources makes the request's authenticated principal current only around
        // the removal call. Closing the handle restores the previous authentication, even if the
        // call throws. Because the stage is returned as the scope closes, only the synchronous
        // part of removeOwnedReplicatedTopic runs with this principal set.
        try(CurrentPrincipal.RestoreAuthentication r =
                CurrentPrincipal.withAuthenticatedPrincipal(command.getAuthenticatedPrincipal())) {
            return topicServices.removeOwnedReplicatedTopic(command.getSelectorExpression());
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
