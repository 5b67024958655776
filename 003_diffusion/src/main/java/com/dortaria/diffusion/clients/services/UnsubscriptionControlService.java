/*
 * Lets a session holding MODIFY_SESSION remove the topics matched by a selector from one other
 * session named by id. onRequest checks the permission and looks the session up, failing with
 * NO_SUCH_SESSION if it is not found. Otherwise it parses the selector, unsubscribes that session
 * with reason CONTROL, and answers with an empty response once that call returns.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import net.jcip.annotations.Immutable;

/**
 * A service for control clients to unsubscribe other clients from topics based
 * on session id
 *
 */
@Immutable
public final class UnsubscriptionControlService
    implements CommandService<SubscriptionRequest, Void, ClientSession> {

    /**
     * Built once and passed to AccessControl.check on each request; it names the same permission
     * as the annotation on onRequest.
     */
    private static final ImmutableEnumSet MODIFY_SESSION_PERMISSION =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);

    private final ClientSessions clientSessions;
    private final ServerTopicSelectorParser topicSelectorParser;

    public UnsubscriptionControlService(
        ClientSessions manager, ServerTopicSelectorParser topicSelectorParser) {

        this.clientSessions = manager;
        this.topicSelectorParser = topicSelectorParser;
    }

    @Override
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public void onRequest(
        ClientSession sendingClient,
        SubscriptionRequest request,
        ServiceCallback<Void> callback) {

        // Enforce the required global permission
        //
        AccessControl.check(MODIFY_SESSION_PERMISSION);

        // A null result means clientSessions knows no session with this id; that case is answered
        // in the else branch below.
        final InternalClient targetClient = clientSessions.getInternalClient(request.getSessionId());

        if (targetClient != null) {
            final String selectorExpression = request.getSelectorExpression();

            // Create the selector
            //
            final InternalTopicSelector selector;
            try {
                // Parsing happens only after the session is found, so an unknown id is reported as
                // NO_SUCH_SESSION even when the selector is also invalid.
                selector = topicSelectorParser.parse(selectorExpression);
            }
            catch (IllegalArgumentException e) {
                // A rejected expression fails as COMMUNICATION_FAILURE with the parser's message
                // and leaves the target's subscriptions unchanged.
                callback.fail(ErrorReason.COMMUNICATION_FAILURE, e.getMessage());
                return;
            }

            // Unsubscribe session
            //
            targetClient.unsubscribe(selector, Topics.UnsubscribeReason.CONTROL);
            callback.respond(null);
        }
        else {
            // The failure message includes the requested id.
            callback.fail(ErrorReason.NO_SUCH_SESSION, "Requested session " + request.getSessionId() + " does not exist");
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
