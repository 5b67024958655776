package com.dortaria.diffusion.clients.impl;

import com.googlecode.cqengine.query.QueryFactory;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.properties.MultiValuePropertyAttribute;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.PermissionsListener;
import com.dortaria.diffusion.topics.collections.PathFilter;

import java.util.BitSet;
import java.util.Set;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A {@link PermissionsListener} that re-evaluates topic subscriptions when permissions change.
 */
public final class SubscriptionAuthorisationListener implements PermissionsListener {
    /**
     * The collector that converts multiplexer clients to identities in a {@link BitSet}.
     */
    private static final Collector<PackageServerMultiplexerClient, BitSet, BitSet> COLLECT_TO_BITSET = Collector.of(
        BitSet::new,
        (bs, c) -> {
            int identity = c.getIdentity();
            // Clients with a negative identity are left out, so their subscriptions are not
            // re-evaluated here.
            if (identity >= 0) {
                bs.set(identity);
            }
        },
        (left, right) -> {
            // There is no merge of partial results, so this collector works only on a sequential
            // stream; a parallel stream would throw here.
            throw new AssertionError();
        },
        Collector.Characteristics.UNORDERED, Collector.Characteristics.IDENTITY_FINISH);

    /**
     * The property attribute used to get client role.
     */
    private static final MultiValuePropertyAttribute ROLES_ATTRIBUTE = new MultiValuePropertyAttribute("$Roles");

    /**
     * The {@link MultiplexerManager} that can be used to broadcast subscription re-evaluation events to all sessions.
     */
    private final MultiplexerManager multiplexerManager;

    /**
     * The {@link SessionIndex} that can be used to identify client sessions that need to re-evaluate their
     * subscriptions for different roles.
     */
    private final SessionIndex sessionIndex;

    /**
     * Constructor.
     *
     * @param multiplexerManager the multiplexer manager to handle subscription events
     * @param sessionIndex the session index to query for sessions by role
     */
    public SubscriptionAuthorisationListener(
            MultiplexerManager multiplexerManager,
            SessionIndex sessionIndex) {
        this.multiplexerManager = multiplexerManager;
        this.sessionIndex = sessionIndex;
    }

    @Override
    public void onReadTopicPermissionsChanged(final Set<String> roles, final PathFilter paths) {
        // Find all client sessions with any of the supplied roles. Once we have the set of sessions, we want them
        // grouped by the multiplexer that they are attached to.
        Stream<ClientSession> sessionsWithARole;
        // The index query runs with no authenticated principal. The previous principal is restored
        // when the try block exits.
        try (
            CurrentPrincipal.RestoreAuthentication ra = CurrentPrincipal.withNoAuthenticatedPrincipal()
        ) {
            sessionsWithARole = sessionIndex.evaluateClientSessionsToStream(QueryFactory.in(ROLES_ATTRIBUTE, roles));
        }
        // Every session from the index must be a ClientPackageInterface, or the cast throws.
        // Sessions are grouped by multiplexer into one BitSet of identities each. For example,
        // identities 2 and 5 on the same multiplexer give bits {2, 5} and a single queued event.
        sessionsWithARole
            .map(ClientPackageInterface.class::cast)
            .map(ClientPackageInterface::getMultiplexerClient)
            .collect(Collectors.groupingBy(PackageServerMultiplexerClient::getServerMultiplexer, COLLECT_TO_BITSET))
            .forEach((multiplexer, sessions) ->
                // Each multiplexer is then asked to re-evaluate subscriptions for the set(s) of clients that are subject
                // to the permissions change
                multiplexer.enqueueEvent(state -> state.reevaluateSubscriptions(paths, sessions)));
    }

    /**
     * An isolated path change is broadcast to every multiplexer, whatever the roles of its
     * sessions.
     */
    @Override
    public void onIsolatedPathsChanged(final PathFilter paths) {
        // Broadcast the isolated path change to the multiplexers
        multiplexerManager.broadcast(state -> state.reevaluateSubscriptions(paths));
    }
}
