/*
 * Passes one missing-topic notification on to a fixed array of delegate notifiers. compose builds
 * the array from an optional single notifier plus a list. If the list is empty it returns the
 * single notifier unwrapped, which may be null. notify calls each delegate in array order and
 * returns a future that is already complete.
 */
package com.dortaria.diffusion.clients.missingtopics;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * A {@link MissingTopicNotifier} that passes on requests to zero or more
 * delegates.
 *
 */
@Immutable
public final class CompositeMissingTopicNotifier implements MissingTopicNotifier {

    private final MissingTopicNotifier[] delegates;

    /**
     * Combine a possibly-null single {@link MissingTopicNotifier}
     * with a non-null collection of {@link MissingTopicNotifier}s.
     */
    public static MissingTopicNotifier compose(MissingTopicNotifier first, List<MissingTopicNotifier> remainder) {
        int remainderSize = remainder.size();
        // With an empty list no composite is built, so compose returns null when first is also
        // null.
        if (remainderSize == 0) {
            return first;
        } else {
            MissingTopicNotifier[] delegates;
            if (first == null) {
                delegates = new MissingTopicNotifier[remainderSize];
                remainder.toArray(delegates);

            } else {
                // The single notifier goes last, after the list's elements: a list of two plus
                // first gives an array of three with first at index 2.
                delegates = new MissingTopicNotifier[remainderSize + 1];
                remainder.toArray(delegates);
                delegates[remainderSize] = first;
            }
            return new CompositeMissingTopicNotifier(delegates);
        }
    }

    private CompositeMissingTopicNotifier(MissingTopicNotifier[] delegates) {
        this.delegates = delegates;
    }

    /**
     * Typically this is broadcast, no overall response to the user is required.
     */
    @Override
    public CompletableFuture<Void> notify(
        InternalTopicSelector selector,
        Map<String, String> sessionProperties,
        List<String> serverNames,
        List<Long> serverInstances
    ) {
        for (MissingTopicNotifier d : delegates) {
            // The future each delegate returns is neither awaited nor combined, so the overall
            // result does not depend on the delegates' outcomes.
            d.notify(selector, sessionProperties, serverNames, serverInstances);
        }

        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public String toString() {
        // Arrays.asList gives the delegate list in the format "[a, b]".
        return Arrays.asList(delegates).toString();
    }


}
