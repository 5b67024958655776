package com.dortaria.diffusion.command.commands.removals;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Response to mirror a {@link TopicRemovalStateRequest topic removal
 * state request}.
 *
 */
@Immutable
public final class TopicRemovalStateResponse {

    /**
     * An unsatisfied topic removal state response.
     */
    public static final TopicRemovalStateResponse UNSATISFIED =
        new TopicRemovalStateResponse(false, 0);

    /**
     * A satisfied topic removal state response with no subscriptions.
     */
    public static final TopicRemovalStateResponse SATISFIED_NO_SUBSCRIPTIONS =
        new TopicRemovalStateResponse(true, 0);

    /**
     * True if the conditions of the {@link TopicRemovalStateRequest request}
     * were satisfied.
     */
    private final boolean isSatisfied;

    /**
     * The total number of subscriptions of notifiy failure subscribers.
     */
    private final int theSubscriptionCount;

    /**
     * Create a topic removal state response with the specified subscription
     * count.
     *
     * @param subscriptionCount The subscription count.
     */
    public TopicRemovalStateResponse(int subscriptionCount) {
        // A response built from a count alone is always satisfied.
        this(true, subscriptionCount);
    }

    /**
     * Create a response with the specified satisfied state and subscription
     * count.
     *
     * @param satisfied         The satisfied flag.
     * @param subscriptionCount The subscription count.
     */
    public TopicRemovalStateResponse(boolean satisfied, int subscriptionCount) {
        this.isSatisfied = satisfied;
        this.theSubscriptionCount = subscriptionCount;
    }

    /**
     * Has the removal conditions been satisfied.
     *
     * @return True if the removal condition has been satisfied.
     */
    public boolean isSatisfied() {
        return isSatisfied;
    }

    /**
     * Get the total number of subscriptions across the deleted topics.
     *
     * @return The total number of subscriptions.
     */
    public int getSubscriptionCount() {
        return theSubscriptionCount;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Boolean.hashCode(isSatisfied);
        result = prime * result + theSubscriptionCount;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TopicRemovalStateResponse other = (TopicRemovalStateResponse) obj;
        return isSatisfied == other.isSatisfied &&
            theSubscriptionCount == other.theSubscriptionCount;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
            + " : "
            + isSatisfied
            + " "
            + theSubscriptionCount;
    }

    /**
     * Empty input gives satisfied with zero subscriptions. Any failed or unsatisfied future gives
     * UNSATISFIED. Otherwise the counts are summed, so responses with 2 and 3 subscriptions give a
     * satisfied response of 5.
     */
    @SuppressWarnings("unchecked")
    public static CompletableFuture<TopicRemovalStateResponse> combineResponses(
        CompletableFuture<TopicRemovalStateResponse>[] futures) {
        if (futures.length == 0) {
            return CompletableFuture.completedFuture(SATISFIED_NO_SUBSCRIPTIONS);
        }

        // allOf completes only after every future has completed. handle turns an exceptional
        // completion into UNSATISFIED instead of passing the exception on.
        return CompletableFuture.allOf(futures).handle((ignored, e) -> {
            if (e != null) {
                return UNSATISFIED;
            }

            int subscriptionCount = 0;
            for (CompletableFuture<TopicRemovalStateResponse> future : futures) {
                // All futures completed normally by this point, so getNow returns each result and
                // never the default.
                TopicRemovalStateResponse futureResult = future.getNow(null);
                // One unsatisfied response decides the result; the counts gathered so far are
                // discarded.
                if (!futureResult.isSatisfied()) {
                    return UNSATISFIED;
                }

                subscriptionCount += futureResult.getSubscriptionCount();
            }

            return new TopicRemovalStateResponse(subscriptionCount);
        });
    }
}
