/*
 * Lets a session holding MODIFY_SESSION remove the topics matched by a selector from every session
 * matched by a session filter. onRequest checks the permission, parses the selector, and turns the
 * filter into a query over the session index. It then unsubscribes each matching session with
 * reason CONTROL and answers with how many sessions were matched. A bad selector fails the
 * request, while a bad filter is answered normally with the parser's errors instead of a count.
 */
package com.dortaria.diffusion.clients.services;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.properties.ParseQueryException;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelector;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A service for control clients to unsubscribe other clients from topics based
 * on a filter
 *
 */
@Immutable
public final class UnsubscriptionControlFilterService
    implements CommandService<SessionFilterAndTopicSelector, CountOrParserErrors, ClientSession> {

    /**
     * Built once and passed to AccessControl.check on each request; it names the same permission
     * as the GlobalPermissions annotation on onRequest.
     */
    private static final ImmutableEnumSet MODIFY_SESSION_PERMISSION =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);

    private final SessionIndex sessionIndex;
    private final ServerTopicSelectorParser topicSelectorParser;

    /**
     * Constructor
     */
    public UnsubscriptionControlFilterService(
        SessionIndex sessionIndex, ServerTopicSelectorParser topicSelectorParser) {

        this.sessionIndex = sessionIndex;
        this.topicSelectorParser = topicSelectorParser;
    }

    @Override
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public void onRequest(
        ClientSession sendingClient,
        SessionFilterAndTopicSelector request,
        ServiceCallback<CountOrParserErrors> callback) {

        // Enforce the required global permission
        //
        AccessControl.check(MODIFY_SESSION_PERMISSION);

        // Create the selector
        //
        final InternalTopicSelector selector;
        // The selector is parsed before the filter, so a request with both invalid is failed for
        // its selector and the filter errors are never reported.
        try {
            selector = topicSelectorParser.parse(request.getSelectorExpression());
        }
        catch (IllegalArgumentException e) {
            callback.fail(ErrorReason.COMMUNICATION_FAILURE, e.getMessage());
            return;
        }

        // Get the sessions
        //
        final Query<SessionProperties> query;
        try {
            query = sessionIndex.parseQueryExcludingRemote(request.getSessionFilter());
        }
        catch (ParseQueryException e) {
            // Filter syntax errors are returned as a successful response carrying the error list,
            // not through callback.fail.
            callback.respond(new CountOrParserErrors(e.getErrors()));
            return;
        }

        // Unsubscribe the sessions
        //
        final Set<ClientSession> clients = sessionIndex.evaluateClientSessions(query);
        // Each matched session is unsubscribed in turn; an empty match unsubscribes nobody.
        for (ClientSession client : clients) {
            client.unsubscribe(selector, Topics.UnsubscribeReason.CONTROL);
        }
        // The count is the size of the evaluated set, whether or not those sessions held any
        // matching subscriptions; for example, a filter matching three sessions answers 3, and one
        // matching none answers 0.
        callback.respond(new CountOrParserErrors(clients.size()));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
