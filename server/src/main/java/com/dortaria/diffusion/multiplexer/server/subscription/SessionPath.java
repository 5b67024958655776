/*
 * Tracks which subscribers of one session hold a subscription to one path, and for each target
 * topic id a SessionPathSubscriptions holding the subscribers bound to that target. Each
 * subscriber bit set here is also set in exactly one per-target entry, because addSubscription
 * rejects a subscriber already present and clearing removes the bit from both. A per-target entry
 * that becomes empty is unlinked from its target and removed from the map. Bulk removal clears
 * bits here first and then delegates to every per-target entry.
 */
package com.dortaria.diffusion.multiplexer.server.subscription;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.BitSet;

import net.jcip.annotations.NotThreadSafe;

/**
 * Subscriptions to paths from all commands from a single session.
 *
 */
@NotThreadSafe
@MultiplexerOnly
public final class SessionPath extends Subscriptions {

    private final int topicId;
    private final String path;

    /**
     * Per-target subscriptions keyed by the target topic's id; entries exist only while they have
     * at least one subscriber.
     */
    @SuppressFBWarnings("SE_BAD_FIELD")
    private final IntObjectMap<SessionPathSubscriptions> subscriptionsByTarget =
            HPPCFactory.createIntObjectMap();

    public SessionPath(int topicId, String path, int clientCount) {
        super(clientCount);
        this.topicId = topicId;
        this.path = path;
    }

    public int getTopicId() {
        return topicId;
    }

    public String getPath() {
        return path;
    }

    /**
     * Does this session have a subscription to the given topic?
     */
    public boolean hasSubscription(int subscriberId, MultiplexerTopic target) {
        // The path's own bitset answers most negatives without a map lookup.
        if (!hasSubscriber(subscriberId)) {
            return false;
        }
        final SessionPathSubscriptions existing = subscriptionsByTarget.get(target.getTopicId());
        return existing != null && existing.hasSubscriber(subscriberId);
    }

    /**
     * Add a subscription to this session path
     */
    public SessionPathSubscriptions addSubscription(int subscriberId, MultiplexerTopic target, int clientCount) {
        // A subscriber may hold only one target per path, so a second add throws even when the
        // target is the same.
        if (hasSubscriber(subscriberId)) {
            throw new IllegalStateException("Already subscribed");
        }

        final int targetTopicId = target.getTopicId();
        // A negative index means the key is absent and is reused by indexInsert to place the new
        // entry without a second hash lookup.
        final int existingIndex = subscriptionsByTarget.indexOf(targetTopicId);

        final SessionPathSubscriptions subscriptions;
        if (existingIndex >= 0) {
            // Subscription already exists for another subscriberId, will be added below
            subscriptions = subscriptionsByTarget.indexGet(existingIndex);
            assert !subscriptions.hasSubscriber(subscriberId) : this + " has inconsistent subscriptions for " + subscriberId;
        }
        else {
            subscriptions = new SessionPathSubscriptions(this, target, clientCount);
            subscriptionsByTarget.indexInsert(existingIndex, targetTopicId, subscriptions);
            // Linking under this path's topic id lets the target reach this entry later, for
            // example to unlink it or report its own removal.
            target.linkSessionPathSubscriptions(topicId, subscriptions);
        }
        // The bit is set both here and in the per-target entry, keeping the
        // one-entry-per-subscriber invariant.
        addSubscription(subscriberId);
        subscriptions.addSubscription(subscriberId);
        return subscriptions;
    }

    /**
     * Remove a subscription
     *
     * @return the subscriptions the subscriber was removed from, if any
     */
    public SessionPathSubscriptions clearSubscription(int subscriberId) {
        // Returns null when the subscriber is not set on this path.
        if (clearSubscriptionIfSet(subscriberId)) {
            // There is no index from subscriber to target, so entries are scanned; by the
            // invariant the first match is the only one.
            for (final IntObjectCursor<SessionPathSubscriptions> c: subscriptionsByTarget) {
                final SessionPathSubscriptions subscriptions = c.value;
                if (subscriptions.clearSubscriptionIfSet(subscriberId)) {
                    // Remove the now empty SessionPathSubscriptions from our target
                    if (!subscriptions.hasSubscribers()) {
                        final MultiplexerTopic target = subscriptions.getTarget();
                        target.unlinkSessionPathSubscriptions(topicId);

                        // Removing during iteration is followed by an immediate return, so the
                        // cursor is never advanced afterwards.
                        subscriptionsByTarget.remove(target.getTopicId());
                    }
                    return subscriptions;
                }
            }
            // Reached only when the bit was set here but in no per-target entry; with assertions
            // disabled the method returns null.
            assert false : this + " had inconsistent subscriptions for " + subscriberId;
        }
        return null;
    }

    void removeSubscriptions(SessionPathSubscriptions subscriptions) {
        // Called when the target is removed: every subscriber of that entry is cleared from this
        // path before the entry is dropped from the map.
        andNot(subscriptions);
        final SessionPathSubscriptions removed =
                subscriptionsByTarget.remove(subscriptions.getTarget().getTopicId());
        assert removed == subscriptions : removed + " != " + subscriptions;
    }

    /**
     * @param subscribers the subscribers to remove
     * @return true if no subscribers remain for this session path
     */
    public boolean removeSubscribers(
            final BitSet subscribers,
            final BitSet temporaryBitSet,
            final UnsubscriptionCallback onUnsubscribe) {

        // Bits are cleared here first; each per-target entry then removes and notifies its share,
        // and entries reporting true have already unlinked themselves and are dropped.
        andNot(subscribers);
        subscriptionsByTarget.removeAll(
                (targetId, subscriptions) -> subscriptions.removeSubscribers(subscribers, temporaryBitSet, onUnsubscribe));
        // True tells the caller that this path has no subscribers left.
        return !hasSubscribers();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + topicId + ' ' + path + ' ' + super.toString() + ']';
    }
}
