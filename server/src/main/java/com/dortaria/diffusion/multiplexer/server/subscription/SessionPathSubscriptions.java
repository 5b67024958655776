package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.collections.UnsafeBitSetAccess;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.util.BitSet;

import net.jcip.annotations.NotThreadSafe;

/**
 * Subscriptions originating with a session path.
 *
 *
 * This class is not thread-safe. It should only be accessed from the
 * multiplexers primary thread.
 */
@NotThreadSafe
@MultiplexerOnly
public final class SessionPathSubscriptions extends Subscriptions implements MessageMultiplexerTopic {
    private final SessionPath sessionPath;

    /**
     * The topic to which this state refers.
     */
    private final MultiplexerTopic target;

    /**
     * Initialise.
     */
    public SessionPathSubscriptions(SessionPath sessionPath, MultiplexerTopic target, final int clientCount) {
        super(clientCount);
        this.sessionPath = sessionPath;
        this.target = target;
    }

    @Override
    public int getTopicId() {
        // Id and path come from the session path. Specification, writes and load messages come
        // from the target.
        return sessionPath.getTopicId();
    }

    @Override
    public String getPath() {
        return sessionPath.getPath();
    }

    /**
     * @return The topic state to which this refers.
     */
    public MultiplexerTopic getTarget() {
        return target;
    }

    @Override
    public InternalTopicSpecification<?> getTopicSpecification() {
        return target.getTopicSpecification();
    }

    @Override
    public void onWriteMessage(int valueBytes, int compressedValueBytes) {
        // Writes are counted in the target topic's metrics.
        target.onWriteMessage(valueBytes, compressedValueBytes);
    }

    @Override
    public TopicLoadMessages getLoadMessages() {
        // The target's load messages are adapted so they are addressed to this session path.
        return TopicLoadMessages.adaptForTopic(target.getLoadMessages(), this);
    }

    @Override
    protected void onLinkableTopicRemoved(
        MultiplexerTopic removedTopic,
        UnsubscriptionCallback onUnsubscribe) {
        assert removedTopic == target : removedTopic + " not for " + this;
        // The subscriptions are dropped from the session path before subscribers are notified.
        // Bits are not cleared here.
        sessionPath.removeSubscriptions(this);
        notifyCallbacks(this, onUnsubscribe);
    }

    /**
     * Remove the subscribers in the set and return true if there are no subscribers remaining, in which case the
     * target topic is unlinked from the session path.
     */
    boolean removeSubscribers(BitSet subscribers, BitSet temporaryBitSet, UnsubscriptionCallback onUnsubscribe) {
        // temporaryBitSet is reused scratch space, so it is cleared before computing the requested
        // subscribers that are actually present.
        temporaryBitSet.clear();
        temporaryBitSet.or(subscribers);
        temporaryBitSet.and(this);
        andNot(temporaryBitSet);
        notifyCallbacks(temporaryBitSet, onUnsubscribe);
        // Once the last subscriber goes, the target is unlinked so it no longer refers to this
        // entry. Returning true lets the caller drop it.
        if (!hasSubscribers()) {
            target.unlinkSessionPathSubscriptions(sessionPath.getTopicId());
            return true;
        }
        else {
            return false;
        }
    }

    private void notifyCallbacks(BitSet bs, UnsubscriptionCallback onUnsubscribe) {
        if (!bs.isEmpty()) {
            UnsafeBitSetAccess.forEach(bs, i -> {
                if (onUnsubscribe.apply(this, i)) {
                    // Subscription statistics live on the target topic, not on this object.
                    getTarget().decrementSubscriptionStatistics(i);
                }
            });
        }
    }

    /**
     * @return The session path of these subscriptions.
     */
    public SessionPath getSessionPath() {
        return sessionPath;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + sessionPath + " " + target + " " + super.toString() + "]";
    }
}
