package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.util.BitSet;

import net.jcip.annotations.NotThreadSafe;

/**
 * The subscribers of a topic or session path, as a set of session identities.
 */
@NotThreadSafe
@MultiplexerOnly
public abstract class Subscriptions extends BitSet {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param clientCount the expected number of sessions
     */
    protected Subscriptions(int clientCount) {
        super(Math.max(1, clientCount));
    }

    /**
     * Adds a subscriber.
     *
     * @param subscriberId the identity of the session
     */
    public void addSubscription(int subscriberId) {
        set(subscriberId);
    }

    /**
     * Unsubscribes a session.
     *
     * @param subscriberId the identity of a session
     * @return true if the session was subscribed
     */
    public final boolean clearSubscriptionIfSet(int subscriberId) {
        final boolean wasSet = get(subscriberId);
        clear(subscriberId);
        return wasSet;
    }

    /**
     * @param subscriberId the subscriber's identity
     * @return true if the subscriber is subscribed
     */
    public final boolean hasSubscriber(int subscriberId) {
        return get(subscriberId);
    }

    /**
     * @return true if any session is subscribed
     */
    public final boolean hasSubscribers() {
        return !isEmpty();
    }

    /**
     * The topic these subscriptions are linked to was removed. Subscriptions that are linked to no
     * topic have nothing to do.
     *
     * @param removedTopic the topic
     * @param onUnsubscribe told of each subscriber removed
     */
    protected void onLinkableTopicRemoved(MultiplexerTopic removedTopic, UnsubscriptionCallback onUnsubscribe) {
        // not linked to a topic
    }

    @Override
    public final boolean equals(Object o) {
        return this == o;
    }

    @Override
    public final int hashCode() {
        return System.identityHashCode(this);
    }
}
