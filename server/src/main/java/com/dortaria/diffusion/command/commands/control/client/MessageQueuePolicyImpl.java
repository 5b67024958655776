package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy;

import net.jcip.annotations.Immutable;

/**
 * The policy of a session's queue.
 */
@Immutable
public final class MessageQueuePolicyImpl implements MessageQueuePolicy {

    private static final MessageQueuePolicyImpl CONFLATED = new MessageQueuePolicyImpl(true);
    private static final MessageQueuePolicyImpl UNCONFLATED = new MessageQueuePolicyImpl(false);

    private final boolean conflated;

    private MessageQueuePolicyImpl(boolean conflated) {
        this.conflated = conflated;
    }

    /**
     * @return the policy of a queue that conflates
     */
    public static MessageQueuePolicyImpl conflated() {
        return CONFLATED;
    }

    /**
     * @return the policy of a queue that does not conflate
     */
    public static MessageQueuePolicyImpl unconflated() {
        return UNCONFLATED;
    }

    /**
     * @param conflated whether the queue conflates
     * @return the policy
     */
    public static MessageQueuePolicyImpl of(boolean conflated) {
        return conflated ? CONFLATED : UNCONFLATED;
    }

    /**
     * @return whether the queue conflates
     */
    public boolean isConflated() {
        return conflated;
    }

    @Override
    public String toString() {
        return "MessageQueuePolicy[conflated=" + conflated + ']';
    }
}
