/*
 * Handles a missing-topic event sent by a cluster peer. It parses the event's selector and checks
 * SELECT_TOPIC permission on it, then rejects the event if this server already appears in the
 * event's chain of forwarding servers. When no topic in the local tree matches, it passes the
 * event on through a local missing-topic notifier, with this server appended to the chain. The
 * service holds only final references fixed at construction, and it handles each request
 * independently.
 */
package com.dortaria.diffusion.replication.missingtopics;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactory;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEvent;
import com.dortaria.diffusion.command.receiver.Service;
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
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A {@link Service} implementation which handles
 * {@link MissingTopicEvent events} from peers.
 */
@Immutable
public final class PeerHandleMissingTopicService implements
        Service<MissingTopicEvent, Void, Object> {

    private static final Logger LOG =
            I18nLogger.getLogger(PeerHandleMissingTopicService.class);

    private final MissingTopicNotifierFactory notifierFactory;

    private final TopicTree topicTree;

    private final ServerTopicSelectorParser topicSelectorParser;

    private final String serverName;

    private final long serverInstance;

    /**
     * Permission set checked against every parsed selector; it is built once because it never
     * varies.
     */
    private static final ImmutableEnumSet selectTopicPermissions =
            ImmutableEnumSet.of(PathPermission.SELECT_TOPIC);

    /**
     * Constructor.
     * @param topicTree Topic tree
     * @param missingTopicNotifierFactory Missing topic notifier factory
     * @param topicSelectorParser Topic selector parser
     * @param serverConfig Server config
     * @param sessionIdGenerator Session ID generator
     */
    public PeerHandleMissingTopicService(
            TopicTree topicTree,
            MissingTopicNotifierFactory missingTopicNotifierFactory,
            ServerTopicSelectorParser topicSelectorParser,
            ServerConfig serverConfig,
            SessionIdGenerator sessionIdGenerator) {
        this.topicTree = topicTree;
        this.notifierFactory = missingTopicNotifierFactory;
        this.topicSelectorParser = topicSelectorParser;
        // The instance id identifies this server in an event's forwarding chain; the name travels
        // alongside it in the servers list and appears in the circularity log.
        this.serverName = serverConfig.getServerName();
        this.serverInstance = sessionIdGenerator.getServerInstance();
    }

    @Override
    public CompletionStage<Void> onRequest(
            Object session,
            MissingTopicEvent event) {

        // Parsing and the permission check come first, so the circularity test and any forwarding
        // happen only after checkAccess has returned.
        final InternalTopicSelector selector =
                checkAccess(this.topicSelectorParser.parse(
                        event.getSelector()));

        final List<Long> eventServerIds =
                event.getServerIds();

        // Check for circularities
        if (eventServerIds.contains(this.serverInstance)) {
            if (LOG.isErrorEnabled()) {
                LOG.error(
                        "MISSING_TOPIC_CIRCULARITY",
                        this.serverName,
                        event.getServers());
            }
            // Each server that forwards the event adds its instance id, so finding our own id
            // means the event has looped. For example, server 1 forwards with ids [1], server 2
            // forwards with [1, 2], and when the event returns to server 1 it finds 1 in the list
            // and fails here instead of forwarding again.
            return CompletableFuture.failedFuture(
                    new ErrorReasonException(
                            ErrorReason.COMMUNICATION_FAILURE,
                            "Missing topic event circularity detected"));
        }

        // The originating session is rebuilt from the $SessionId session property so the local
        // notifier can be created for that session.
        final InternalSessionId origin = SessionIdImpl.parseString(
                event.getSessionProperties().get("$SessionId"));

        if (noTopicsMatch(selector)) {
            MissingTopicNotifier notifier =
                    this.notifierFactory.createLocalNotifier(origin, selector);
            // With a null notifier the event goes no further, and the request still completes
            // normally.
            if (notifier != null) {
                // The copies leave the event's own lists untouched while this server's name and id
                // are appended at matching positions for the next hop's circularity check.
                final List<String> servers =
                        new ArrayList<>(event.getServers());
                final List<Long> serverIds =
                        new ArrayList<>(eventServerIds);
                servers.add(this.serverName);
                serverIds.add(Long.valueOf(this.serverInstance));
                notifier.notify(
                        selector,
                        event.getSessionProperties(),
                        servers,
                        serverIds);
            }
        }

        // Completes at once; the future returned by notify is not awaited, so a forwarding failure
        // does not fail this request.
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    private boolean noTopicsMatch(InternalTopicSelector selector) {
        // The one-element array lets the lambda clear the flag. Only Topic nodes pass the
        // predicate, which is combined with a count filter of 1, and any node reaching the
        // consumer marks a match, so true means nothing anywhere in the tree matched.
        final boolean[] result = { true };
        selector.selectFrom(
                this.topicTree,
                TreeRange.TREE,
                TreeFilter.predicateFilter(Topic.class::isInstance)
                .and(TreeFilter.countFilter(1)),
                x -> result[0] = false);
        return result[0];
    }

    // Marks this class as processed by the permission annotations transformer.
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    private static InternalTopicSelector checkAccess(@PathPermissions(PathPermission.SELECT_TOPIC)
            InternalTopicSelector selector) {
        // The selector is checked against the SELECT_TOPIC set and returned unchanged, so the call
        // can wrap the parse result directly.
        AccessControl.check(selectTopicPermissions, selector);
        return selector;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

}
