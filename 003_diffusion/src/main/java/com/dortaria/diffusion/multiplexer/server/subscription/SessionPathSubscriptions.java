/*
 * Holds the subscriber bits for one session path bound to one target topic, and acts as a
 * multiplexer topic whose id and path come from the session path while specification, load
 * messages and write statistics come from the target. SessionPath creates these objects and links
 * them to their target. Removal clears bits here and, once no subscribers remain, unlinks the
 * object from the target. Each removed subscriber is passed to the unsubscription callback, and
 * the target's subscription statistics are decremented only when that callback returns true.
 */
package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.collections.UnsafeBitSetAccess;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.BitSet;

import net.jcip.annotations.NotThreadSafe;

/**
 * Subscriptions to a particular path, command target from a particular session.
 *
 */
@NotThreadSafe
@MultiplexerOnly
public final class SessionPathSubscriptions extends Subscriptions implements
        MessageMultiplexerTopic {

    @SuppressFBWarnings("SE_BAD_FIELD")
    private final SessionPath sessionPath;
    private final MultiplexerTopic target;

    public SessionPathSubscriptions(
            SessionPath sessionPath,
            MultiplexerTopic target,
            int clientCount) {
        super(clientCount);
        this.sessionPath = sessionPath;
        this.target = target;
    }

    @Override
    public int getTopicId() {
        return sessionPath.getTopicId();
    }

    @Override
    public String getPath() {
        return sessionPath.getPath();
    }

    public MultiplexerTopic getTarget() {
        return target;
    }

    @Override
    public InternalTopicSpecification<?> getTopicSpecification() {
        return target.getTopicSpecification();
    }

    @Override
    public void onWriteMessage(
            int valueBytes,
            int compressedValueBytes) {
        target.onWriteMessage(valueBytes, compressedValueBytes);
    }

    @Override
    public TopicLoadMessages getLoadMessages() {
        // The target's load messages are adapted so that they report this object, with the session
        // path's id and path, as their topic.
        return TopicLoadMessages.adaptForTopic(target.getLoadMessages(), this);
    }

    @Override
    protected void onLinkableTopicRemoved(
            MultiplexerTopic removedTopic,
            UnsubscriptionCallback onUnsubscribe) {
        // Only this object's own target may be reported as removed.
        assert removedTopic == target : removedTopic + " not for " + this;

        // The session path clears all of this object's bits and drops its mapping; the bits here
        // are not cleared, so the next call still sees every subscriber.
        sessionPath.removeSubscriptions(this);
        // Every subscriber still set in this object is notified, since the whole target has gone.
        notifyCallbacks(this, onUnsubscribe);
    }

    /**
     * @param subscribers the subscribers to remove
     * @param temporaryBitSet temporary bitset
     * @return true if no subscribers remain and the target has been unlinked
     */
    boolean removeSubscribers(
            final BitSet subscribers,
            final BitSet temporaryBitSet,
            final UnsubscriptionCallback onUnsubscribe) {

        // We need to notify the subscribers of the cancel, but many subscribers do not have this SubscriptionPath to
        // the source topic, so we create a temporaryBitSet:
        temporaryBitSet.clear();
        // The temporary set becomes the intersection of the requested subscribers and this object;
        // for example, this {1,3,5} and subscribers {3,4} give {3}, leaving this {1,5}, and only 3
        // is notified.
        temporaryBitSet.or(subscribers);
        temporaryBitSet.and(this);
        andNot(temporaryBitSet);
        notifyCallbacks(temporaryBitSet, onUnsubscribe);

        if (!hasSubscribers()) {
            // Unlinked once empty; returning true lets the session path's removeAll drop this
            // entry as well.
            target.unlinkSessionPathSubscriptions(sessionPath.getTopicId());
            return true;
        }
        return false;
    }

    private void notifyCallbacks(BitSet bs, UnsubscriptionCallback onUnsubscribe) {
        // Iteration is skipped entirely when nothing was removed.
        if (!bs.isEmpty()) {
            UnsafeBitSetAccess.forEach(bs, i -> {
                // Statistics are decremented only for subscribers the callback reports as
                // unsubscribed.
                if (onUnsubscribe.apply(this, i)) {
                    getTarget().decrementSubscriptionStatistics(i);
                }
            });
        }
    }

    public SessionPath getSessionPath() {
        return sessionPath;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + sessionPath + ' ' + target + ' ' + super.toString() + ']';
    }

}
