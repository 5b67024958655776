/*
 * Receives a missing topic event from a peer server session and passes it on to this server's
 * handlers. It rejects sessions that are not remote server clients and fails events that have
 * already passed through this server. It checks SELECT_TOPIC permission on the selector's path
 * prefix, then asks the notifier factory for a notifier. The event is forwarded with this server
 * added to its route. The server name and instance id are read once, at construction.
 */
package com.dortaria.diffusion.clients.missingtopics;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEvent;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Command service to receive and propagate missing topic notifications.
 *
 * <p>Only remote server clients may send these notifications. The selector of an incoming notification is checked
 * for {@link PathPermission#SELECT_TOPIC} permission before it is propagated.
 */
@Immutable
public final class MissingTopicNotificationPropagationService
    implements CommandService<MissingTopicEvent, Void, ClientSession> {
    private static final Logger LOG = I18nLogger.getLogger(MissingTopicNotificationPropagationService.class);

    private final MissingTopicNotifierFactory notifierFactory;
    private final TopicTree topicTree;
    private final ServerTopicSelectorParser topicSelectorParser;
    private final String serverName;
    /**
     * Compared against the instance ids already carried by the event, so a notification looping
     * back to this server is detected.
     */
    private final long serverInstance;

    private static final ImmutableEnumSet SELECT_TOPIC_PERMISSIONS =
        ImmutableEnumSet.of(PathPermission.SELECT_TOPIC);

    /**
     * Constructor.
     *
     * @param topicTree             the topic tree
     * @param missingTopicNotifierFactory constructs {@link MissingTopicNotifier}s for sending event information to peer
     *                                    servers
     * @param topicSelectorParser       parser for parsing topic selector expressions.
     * @param serverConfig server config
     * @param sessionIdGenerator session id generator
     */
    public MissingTopicNotificationPropagationService(
        TopicTree topicTree,
        MissingTopicNotifierFactory missingTopicNotifierFactory,
        ServerTopicSelectorParser topicSelectorParser,
        ServerConfig serverConfig,
        SessionIdGenerator sessionIdGenerator) {

        this.topicTree = topicTree;
        this.notifierFactory = missingTopicNotifierFactory;
        this.topicSelectorParser = topicSelectorParser;
        this.serverName = serverConfig.getServerName();
        this.serverInstance = sessionIdGenerator.getServerInstance();
    }

    @Override
    public void onRequest(
        ClientSession session,
        MissingTopicEvent request,
        ServiceCallback<Void> callback) {

        // Non-server sessions get an exception rather than a failed callback.
        if (!session.isRemoteServerClient()) {
            throw new AccessDeniedException();
        }

        final List<Long> instances = request.getServerIds();
        // Example: the event carries ids [7, 12] and this server's instance is 12, so the callback
        // fails and no notifier is created.
        if (instances.contains(serverInstance)) {
            callback.fail(
                ErrorReason.COMMUNICATION_FAILURE,
                "Missing topic event circularity detected");
            LOG.error("Missing topic notification event circularity in server '" + serverName + "' from server(s) "
                + request.getServers());
            return;
        }

        // The permission check runs before the factory is called, so a selector whose path prefix
        // is not permitted is never propagated.
        final InternalTopicSelector topicSelector = checkAccess(
            topicSelectorParser.parse(request.getSelector()));
        final Map<String, String> sessionProperties = request.getSessionProperties();

        final MissingTopicNotifier notifier = notifierFactory.create(
            sessionProperties,
            session.getSessionId(),
            topicSelector,
            session.isFanoutClient() ? topicTree::selectTopicsUnordered : s -> Collections.emptyList());

        // A null notifier means there is nothing to notify, but the request still succeeds below.
        if (notifier != null) {
            // The request's lists are copied so that this server can be appended to the route,
            // which lets downstream servers detect circularity. Example: ["a"]/[7] becomes ["a",
            // serverName]/[7, serverInstance].
            final List<String> servers = new ArrayList<>(request.getServers());
            final List<Long> instanceIds = new ArrayList<>(instances);
            servers.add(serverName);
            instanceIds.add(serverInstance);
            // The outcome of notify is not awaited, so the caller is answered before any handler
            // responds.
            notifier.notify(topicSelector, sessionProperties, servers, instanceIds);
        }

        callback.respond(null);
    }

    /**
     * Declares the SELECT_TOPIC requirement on the argument's path prefix; the body enforces it
     * through AccessControl.
     */
    @PathPermissions(value = PathPermission.SELECT_TOPIC, path = "$1.getPathPrefix()")
    private static InternalTopicSelector checkAccess(InternalTopicSelector selector) {
        AccessControl.check(SELECT_TOPIC_PERMISSIONS, selector.getPathPrefix());
        return selector;
    }

    @Override
    public String toString() {
        // Uses the simple class name only, because the service has no per-instance state worth
        // showing.
        return getClass().getSimpleName();
    }
}
