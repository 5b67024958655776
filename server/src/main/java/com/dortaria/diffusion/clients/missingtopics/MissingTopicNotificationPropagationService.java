/*
 * Handles missing-topic events that remote server sessions send to this server, and passes them on
 * to local and onward notifiers. onRequest rejects any session that is not a remote server client.
 * It fails the request when this server's instance id is already in the event's chain of servers.
 * Otherwise it parses the selector, checks SELECT_TOPIC permission on it, and asks the notifier
 * factory for a combined notifier. When there is one, it appends this server to copies of the
 * chain before notifying, so servers further along can detect loops.
 */
package com.dortaria.diffusion.clients.missingtopics;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEvent;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * {@link Service} for receiving missing topic events from remote servers and
 * propagating the notification to local handlers, possibly
 * involving fanout and relaying further to other servers
 * which are eligible.
 *
 */
@Immutable
public final class MissingTopicNotificationPropagationService
    implements Service<MissingTopicEvent, Void, ClientSession> {
    private static final Logger LOG = I18nLogger
        .getLogger(MissingTopicNotificationPropagationService.class);

    private final MissingTopicNotifierFactory notifierFactory;
    private final TopicTree topicTree;
    private final ServerTopicSelectorParser topicSelectorParser;
    private final String serverName;
    /**
     * This is the id that is checked for in each incoming event's server id chain and then
     * appended to it when the event is relayed.
     */
    private final long serverInstance;

    /**
     * This is the permission set that checkAccess applies to each parsed selector.
     */
    private static final ImmutableEnumSet selectTopicPermissions = ImmutableEnumSet.of(PathPermission.SELECT_TOPIC);
    private static final boolean permissionAnnotationsTransformed = true;

    /**
     * Constructor.
     *
     * @param topicTree the topic tree
     * @param topicSelectorParser parser for server topic selectors
     * @param missingTopicNotifierFactory the factory for notifiers
     * @param serverConfig the server configuration
     * @param sessionIdGenerator the source of the current server instance id
     */
    public MissingTopicNotificationPropagationService(
        TopicTree topicTree,
        MissingTopicNotifierFactory missingTopicNotifierFactory,
        ServerTopicSelectorParser topicSelectorParser,
        ServerConfig serverConfig,
        SessionIdGenerator sessionIdGenerator
    ) {
        this.topicTree = topicTree;
        notifierFactory = missingTopicNotifierFactory;
        this.topicSelectorParser = topicSelectorParser;
        this.serverName = serverConfig.getServerName();
        // The instance id is read once at construction and fixes this server's identity for loop
        // detection.
        this.serverInstance = sessionIdGenerator.getServerInstance();
    }

    /**
     * Runs the SELECT_TOPIC access check on the selector. It returns that same selector, so the
     * check can wrap the parse result inline.
     */
    private static InternalTopicSelector checkAccess(@PathPermissions(PathPermission.SELECT_TOPIC) InternalTopicSelector selector) {
        AccessControl.check(
            selectTopicPermissions,
            selector
        );
        return selector;
    }

    @Override
    public CompletionStage<Void> onRequest(ClientSession session, MissingTopicEvent event) {
        // The rejection is thrown synchronously from onRequest rather than returned as a failed
        // stage.
        if (!session.isRemoteServerClient()) {
            throw new AccessDeniedException();
        }
        List<Long> eventServerIds = event.getServerIds();

        // This is loop detection. If an event arrives with ids [A, B] and this server's instance
        // is B, the event has already passed through here, so it fails with COMMUNICATION_FAILURE
        // and no notifier is created.
        if (eventServerIds.contains(serverInstance)) {
            if (LOG.isErrorEnabled()) {
                LOG.error(
                    "MISSING_TOPIC_CIRCULARITY",
                    serverName,
                    event.getServers()
                );
            }
            return CompletableFuture.failedFuture(new ErrorReasonException(
                ErrorReason.COMMUNICATION_FAILURE,
                "Missing topic event circularity detected"));
        }

        // Parsing and the permission check both happen before any notifier is created, so a denied
        // selector notifies nobody.
        InternalTopicSelector selector =
            checkAccess(topicSelectorParser.parse(event.getSelector()));
        // The factory reads the origin session id from these properties under "$SessionId". The
        // session that delivered the event becomes the handling session.
        Map<String, String> properties = event.getSessionProperties();

        // combines any local request handler notifier with remote server and
        // fanout notifiers; topics are only resolved for fanout clients
        MissingTopicNotifier notifier = notifierFactory.create(
            properties,
            session.getSessionId(),
            selector,
            session.isFanoutClient() ?
                topicTree::selectTopicsUnordered :
                s -> Collections.emptyList());

        // if null then we do nothing
        if (notifier != null) {
            // Fresh lists are built so the event's own lists stay unchanged. The extended copies
            // are what is sent downstream.
            List<String> servers = new ArrayList<>(event.getServers());
            List<Long> serverIds = new ArrayList<>(eventServerIds);

            // add details of this server
            servers.add(serverName);
            // The server name and instance are appended in step, so the two lists keep matching
            // positions: a chain of [A] becomes [A, B].
            serverIds.add(serverInstance);

            // The future returned by notify is not awaited.
            notifier.notify(selector, properties, servers, serverIds);
        }

        // The reply completes at once, whatever the outcome of the notification.
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
