/*
 * Handles a missing-topic event forwarded from a peer server. It parses the event's selector and
 * checks SELECT_TOPIC permission on the selector's path prefix. It refuses the event if this
 * server's instance id is already in the event's server id list. Otherwise it notifies local
 * handlers, but only when no topic in the local tree matches. Before notifying, this server's name
 * and instance id are appended to copies of the event's server lists, so each hop extends the
 * chain that the circularity test inspects.
 */
package com.dortaria.diffusion.replication.missingtopics;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactory;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEvent;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.topics.selectors.TreeFilter;
import com.dortaria.diffusion.topics.tree.TreeRange;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Handle a remote missing topic event, notifying local clients about a
 * potential missing topic if no local topics currently match the selector.
 */
@Immutable
public final class PeerHandleMissingTopicService implements CommandService<MissingTopicEvent, Void, Object> {

    private static final Logger LOG = I18nLogger.getLogger(PeerHandleMissingTopicService.class);

    private final MissingTopicNotifierFactory notifierFactory;
    private final TopicTree topicTree;
    private final ServerTopicSelectorParser topicSelectorParser;
    /**
     * Appended to the server name list passed on, and used in the circularity log message.
     */
    private final String serverName;
    /**
     * Instance id from the session id generator; its presence in an event's id list marks the
     * event as having already passed through this server.
     */
    private final long serverInstance;

    /**
     * Built once and shared by every call to checkAccess.
     */
    private static final ImmutableEnumSet selectTopicPermissions = ImmutableEnumSet.of(PathPermission.SELECT_TOPIC);

    /**
     * Constructor.
     *
     * @param topicTree topic tree
     * @param missingTopicNotifierFactory missing topic notifier factory
     * @param selectorParser selector parser
     * @param serverConfig server configuration
     * @param sessionIdGenerator session id generator
     */
    public PeerHandleMissingTopicService(
        TopicTree topicTree,
        MissingTopicNotifierFactory missingTopicNotifierFactory,
        ServerTopicSelectorParser selectorParser,
        ServerConfig serverConfig,
        SessionIdGenerator sessionIdGenerator
    ) {
        this.topicTree = topicTree;
        this.notifierFactory = missingTopicNotifierFactory;
        this.topicSelectorParser = selectorParser;
        serverName = serverConfig.getServerName();
        serverInstance = sessionIdGenerator.getServerInstance();
    }

    @Override
    public void onRequest(Object session, MissingTopicEvent event, ServiceCallback<Void> callback) {
        // Parsing and the permission check on the path prefix both run before the circularity
        // test.
        final InternalTopicSelector selector = checkAccess(topicSelectorParser.parse(event.getSelector()));
        final List<Long> eventServerIds = event.getServerIds();
        // For example, an event carrying ids [7, 9] reaching the server whose instance id is 7 has
        // already been through here, so it fails rather than being forwarded round again.
        if (eventServerIds.contains(serverInstance)) {
            callback.fail(ErrorReason.COMMUNICATION_FAILURE, "Missing topic event circularity detected");
            LOG.error("Missing topic notification event circularity in server '" + serverName + "' from server(s) " + event.getServers());
            return;
        }
        // The originating session is taken from the "$SessionId" session property, which is cast
        // to String before parsing.
        final InternalSessionId origin = SessionIdImpl.parseString((String) event.getSessionProperties().get("$SessionId"));

        // If any local topic matches, no notification is sent and the request still succeeds
        // below.
        if (noTopicsMatch(selector)) {
            final MissingTopicNotifier notifier = notifierFactory.createLocalNotifier(origin, selector);
            // When the factory returns no notifier, nothing is notified, but the caller still gets
            // a successful response.
            if (notifier != null) {
                // Copies leave the event's own lists as received; name and id are appended
                // together so the two lists stay aligned index by index.
                List<String> servers = new ArrayList<>(event.getServers());
                List<Long> serverIds = new ArrayList<>(eventServerIds);

                servers.add(serverName);
                serverIds.add(serverInstance);
                notifier.notify(selector, event.getSessionProperties(), servers, serverIds);
            }
        }
        // Reached on every path that passes the circularity test, whether or not a notification
        // was sent.
        callback.respond(null);
    }

    private boolean noTopicsMatch(InternalTopicSelector selector) {
        // A one-element array lets the lambda below change the flag; it starts true, meaning no
        // match has been seen.
        final boolean[] result = new boolean[] { true };

        // Searches the whole tree, keeping only nodes that are Topic instances under a count
        // filter of 1; any selected node clears the flag.
        selector.selectFrom(
            topicTree,
            TreeRange.TREE,
            TreeFilter
                .predicateFilter(Topic.class::isInstance)
                .and(TreeFilter.countFilter(1)),
            x -> result[0] = false);

        return result[0];
    }

    @PathPermissions(
        value = PathPermission.SELECT_TOPIC,
        path = "$1.getPathPrefix()"
    )
    private static InternalTopicSelector checkAccess(InternalTopicSelector selector) {
        // Returns the selector unchanged, so the check can wrap the parse call inline in
        // onRequest.
        AccessControl.check(selectTopicPermissions, selector.getPathPrefix());
        return selector;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
