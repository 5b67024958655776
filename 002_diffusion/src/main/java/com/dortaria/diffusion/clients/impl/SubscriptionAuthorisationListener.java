/*
 * Reacts to security permission changes by asking server multiplexers to re-evaluate topic
 * subscriptions. When read-topic permissions change for some roles, it uses the session index to
 * find the sessions whose "$Roles" property holds any of those roles. It groups them by the server
 * multiplexer of their multiplexer client and queues one event per multiplexer, carrying a bit set
 * of the affected session identities. When isolated paths change, every multiplexer reached by the
 * manager's broadcast re-evaluates the paths alone, with no session selection.
 */
package com.dortaria.diffusion.clients.impl;

import com.googlecode.cqengine.query.QueryFactory;
import com.dortaria.diffusion.clients.properties.MultiValuePropertyAttribute;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.server.security.authorisation.model.PermissionsListener;
import com.dortaria.diffusion.topics.collections.PathFilter;

import java.util.BitSet;
import java.util.Set;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
* Implementation of
* {@link PermissionsListener} to react the changes to security permissions.
*/
public final class SubscriptionAuthorisationListener implements PermissionsListener {
    /**
     * Folds multiplexer clients into a bit set keyed by identity and skips negative identities, so
     * identities 3, -1 and 7 give a set with bits 3 and 7. The combiner throws, so this collector
     * works only on sequential streams.
     */
    private static final Collector<PackageServerMultiplexerClient, BitSet, BitSet> COLLECT_TO_BITSET = Collector.of(
        BitSet::new,
        (bs, c) -> {
            int identity = c.getIdentity();
            if (identity >= 0) {
                bs.set(identity);
            }
        },
        (left, right) -> {
            throw new AssertionError();
        },
        Collector.Characteristics.UNORDERED,
        Collector.Characteristics.IDENTITY_FINISH);

    private static final MultiValuePropertyAttribute ROLES_ATTRIBUTE = new MultiValuePropertyAttribute("$Roles");

    private final MultiplexerManager multiplexerManager;
    private final SessionIndex sessionIndex;

    /**
     * Constructor.
     */
    public SubscriptionAuthorisationListener(
        MultiplexerManager multiplexerManager,
        SessionIndex sessionIndex) {

        this.multiplexerManager = multiplexerManager;
        this.sessionIndex = sessionIndex;
    }

    @Override
    public void onReadTopicPermissionsChanged(Set<String> roles, PathFilter paths) {
        sessionIndex
            .evaluateClientSessionsToStream(QueryFactory.in(ROLES_ATTRIBUTE, roles))
            .map(ClientPackageInterface.class::cast)
            .map(ClientPackageInterface::getMultiplexerClient)
            .collect(Collectors.groupingBy(PackageServerMultiplexerClient::getServerMultiplexer, Collectors.toList()))
            .forEach((multiplexer, sessions) ->
                multiplexer.enqueueEvent(state -> {
                    // The bit set is built inside the event, so it is made when the multiplexer
                    // runs the event, not when the event is queued.
                    BitSet sessionIds = sessions.stream().collect(COLLECT_TO_BITSET);
                    state.reevaluateSubscriptions(paths, sessionIds);
                }));
    }

    @Override
    public void onIsolatedPathsChanged(PathFilter paths) {
        multiplexerManager.broadcast(
            state -> state.reevaluateSubscriptions(paths));
    }

}
