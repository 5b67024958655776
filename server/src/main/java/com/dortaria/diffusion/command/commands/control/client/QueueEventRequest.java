package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy;
import com.dortaria.diffusion.command.commands.control.ContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.ThreadSafe;

/**
 * Tells the control session that handles queue events of a change in the size of a session's queue.
 */
@ThreadSafe
public final class QueueEventRequest implements ContextInjectable<ConversationId> {

    private final QueueEvent queueEvent;
    private final InternalSessionId sessionId;
    private final MessageQueuePolicy policy;
    private volatile ConversationId context;

    /**
     * Constructor.
     *
     * @param queueEvent the queue event
     * @param sessionId the session id
     * @param policy the policy
     */
    public QueueEventRequest(QueueEvent queueEvent, InternalSessionId sessionId, MessageQueuePolicy policy) {
        this.queueEvent = queueEvent;
        this.sessionId = sessionId;
        this.policy = policy;
    }

    /**
     * @return the queue event
     */
    public QueueEvent getQueueEvent() {
        return queueEvent;
    }

    /**
     * @return the session id
     */
    public InternalSessionId getSessionId() {
        return sessionId;
    }

    /**
     * @return the policy
     */
    public MessageQueuePolicy getPolicy() {
        return policy;
    }

    @Override
    public void setContext(ConversationId context) {
        this.context = context;
    }

    /**
     * @return the conversation ID injected as the context, or null if none has been
     */
    public ConversationId getContext() {
        return context;
    }

    @Override
    public String toString() {
        return "QueueEventRequest[" + "queueEvent=" + queueEvent + ", " + "sessionId=" + getSessionId() + ", " + "policy=" + policy + ']';
    }
}
