/*
 * Picks out, from a fixed set of fan-out clients, those with at least one link whose selector is
 * related to a given selector, and gathers their missing topic notifiers. Both public methods use
 * the same relation test, so they agree on which clients match.
 */
package com.dortaria.diffusion.fanout;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Finds the fan-out clients that have a link related to a selector.
 */
@Immutable
final class FanOutMissingTopicNotifiersImpl implements FanOutMissingTopicNotifiers {

    private final Collection<FanOutClient> theClients;

    /**
     * Constructor.
     *
     * @param clients the fan-out clients
     */
    FanOutMissingTopicNotifiersImpl(Collection<FanOutClient> clients) {
        theClients = clients;
    }

    @Override
    public List<MissingTopicNotifier> missingTopicNotifiersFor(
        SessionId origin,
        InternalTopicSelector selector,
        List<? extends Topic> selectedTopics) {
        final List<MissingTopicNotifier> result = new ArrayList<>();
        // With no clients the result is an empty list. A matching client may return no notifier
        // for this origin and selector, and such clients are skipped. The list can therefore be
        // empty even when hasRegisteredMissingTopicNotifiers returns true.
        for (FanOutClient client : theClients) {
            if (hasRelatedLink(client, selector)) {
                final MissingTopicNotifier notifier = client.getMissingTopicNotifier(origin, selector);
                if (notifier != null) {
                    result.add(notifier);
                }
            }
        }
        return result;
    }

    @Override
    public boolean hasRegisteredMissingTopicNotifiers(SessionId origin, InternalTopicSelector selector) {
        return theClients.stream().anyMatch(client -> hasRelatedLink(client, selector));
    }

    private static boolean hasRelatedLink(FanOutClient client, InternalTopicSelector selector) {
        return client.getLinks().stream().anyMatch(link -> link.getSelector().isRelated(selector));
    }
}
