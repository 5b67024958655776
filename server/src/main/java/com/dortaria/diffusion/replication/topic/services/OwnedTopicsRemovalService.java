/*
 * Handles a RemoveOwnedTopicsRequest in three steps. It parses the selector expression into a
 * topic selector, asks the replication topic services to remove the matching owned topics while
 * the request's principal is current, and converts the pair they return into an
 * OwnedTopicRemovalServiceResult. Parsing happens before any authentication change, so a bad
 * expression fails without reaching the topic services.
 */
package com.dortaria.diffusion.replication.topic.services;

import com.dortaria.diffusion.command.commands.routing.OwnedTopicRemovalServiceResult;
import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.topic.ReplicationTopicServices;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;

/**
 * Topic Removal Service to remove all local topics under
 * a node in a cluster.
 *
 */
public final class OwnedTopicsRemovalService
        implements Service<RemoveOwnedTopicsRequest, OwnedTopicRemovalServiceResult, Object> {
    private static final Logger LOG = I18nLogger.getLogger(OwnedTopicsRemovalService.class);

    /**
     * The replication topic services.
     */
    private final ReplicationTopicServices topicServices;

    /**
     * The topic selector parser.
     */
    private final ServerTopicSelectorParser topicSelectorParser;

    /**
     * Create topic removal service.
     *
     * @param topicServices topic services
     * @param topicSelectorParser parser for topic selectors
     */
    public OwnedTopicsRemovalService(ReplicationTopicServices topicServices, ServerTopicSelectorParser topicSelectorParser) {
        this.topicServices = topicServices;
        this.topicSelectorParser = topicSelectorParser;
    }

    @Override
    public CompletionStage<OwnedTopicRemovalServiceResult> onRequest(Object session,
            RemoveOwnedTopicsRequest command) {
        final InternalTopicSelector topicSelector;
        try {
            topicSelector = topicSelectorParser.parse(command.getSelectorExpression());
        } catch (IllegalArgumentException e) {
            // If the parser rejects the expression with IllegalArgumentException, that failure is
            // returned as a failed stage rather than thrown, so the caller sees it through the
            // CompletionStage. Any other exception from parse still propagates directly.
            return CompletableFuture.failedFuture(e);
        }

        LOG.trace("Owned Topics Removal Service invoked for {}", command);
        try (CurrentPrincipal.RestoreAuthentication r =
                CurrentPrincipal.withAuthenticatedPrincipal(command.getAuthenticatedPrincipal())) {
            // The pair's first and second elements are passed in that order to the result's
            // constructor. The principal scope closes once the stage is returned, not when it
            // completes, so only the synchronous part of the removal runs as that principal.
            return topicServices.removeOwnedReplicatedTopics(topicSelector)
                .thenApply(result ->
                    new OwnedTopicRemovalServiceResult(result.getFirst(), result.getSecond()));
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
