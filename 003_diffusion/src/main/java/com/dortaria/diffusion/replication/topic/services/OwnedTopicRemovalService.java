/*
 * Handles a command asking this server to remove the replicated topics it owns that match a
 * selector expression. The expression is parsed first, and a parse failure fails the callback at
 * once. Otherwise the removal runs under the command's authenticated principal, and the callback
 * is bound to the asynchronous outcome. A path selector removes one topic; any other selector type
 * goes to the bulk removal. Either way the outcome is reported as a result holding two counts.
 */
package com.dortaria.diffusion.replication.topic.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.command.commands.routing.OwnedTopicRemovalServiceResult;
import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.topic.ReplicationTopicServices;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import org.slf4j.Logger;

/**
 * Service to manage removal of owned topics which will no longer be replicated
 */
public final class OwnedTopicRemovalService
    implements CommandService<RemoveOwnedTopicsRequest, OwnedTopicRemovalServiceResult, Object> {

    private static final Logger LOG = I18nLogger.getLogger(OwnedTopicRemovalService.class);

    /**
     * The topic services to pass on changes to.
     */
    private final ReplicationTopicServices topicServices;

    /**
     * Selector parser
     */
    private final ServerTopicSelectorParser topicSelectorParser;

    /**
     * Constructor.
     *
     * @param topicServices the topic services to pass changes on to.
     * @param topicSelectorParser the topic selector parser
     */
    public OwnedTopicRemovalService(
        ReplicationTopicServices topicServices, ServerTopicSelectorParser topicSelectorParser) {

        this.topicServices = topicServices;
        this.topicSelectorParser = topicSelectorParser;
    }

    @Override
    public void onRequest(
        Object session,
        final RemoveOwnedTopicsRequest command,
        ServiceCallback<OwnedTopicRemovalServiceResult> callback) {
        final InternalTopicSelector topicSelector;

        // check the topic selector is valid
        try {
            // The parser signals an invalid expression by throwing IllegalArgumentException, which
            // is caught below.
            topicSelector = topicSelectorParser.parse(command.getSelectorExpression());
        }
        catch (IllegalArgumentException e) {
            // The parser's message becomes the failure description, and the return stops the
            // removal code from running without a selector.
            callback.fail(ErrorReason.COMMUNICATION_FAILURE, e.getMessage());
            return;
        }

        LOG.trace("Owned Topic Removal Service invoked for {}", topicSelector);
        try (
            CurrentPrincipal.RestoreAuthentication restoreAuthentication = CurrentPrincipal.withAuthenticatedPrincipal(
                command.getAuthenticatedPrincipal())
        ) {
            // a path selector names a single topic
            if (TopicSelector.Type.PATH.equals(topicSelector.getType())) {
                // A path selector's prefix is used as the one topic path to remove.
                final String path = topicSelector.getPathPrefix();
                // The boolean becomes a result whose first count is always 0 and whose second is 1
                // or 0. For example, removed=true gives (0, 1).
                callback.bind(topicServices.removeOwnedReplicatedTopic(path)
                    .thenApply(removed -> new OwnedTopicRemovalServiceResult(0, removed ? 1 : 0)));
            }
            else {
                // The first and second values of the returned pair are copied into the result in
                // the same order.
                callback.bind(topicServices.removeOwnedReplicatedTopics(topicSelector)
                    .thenApply(result -> new OwnedTopicRemovalServiceResult(result.getFirst(), result.getSecond())));
            }
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
