package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.commands.control.ContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * Session events sent to a session event listener together.
 */
@ThreadSafe
public final class SessionPropertiesEventBatch implements ContextInjectable<ConversationId> {

    private final List<SessionPropertiesEvent> events;
    private volatile ConversationId context;

    /**
     * Constructor.
     *
     * @param events the events, in order
     */
    public SessionPropertiesEventBatch(List<SessionPropertiesEvent> events) {
        this.events = Collections.unmodifiableList(events);
    }

    /**
     * Constructor for one event.
     *
     * @param event the event
     */
    public SessionPropertiesEventBatch(SessionPropertiesEvent event) {
        this(Collections.singletonList(event));
    }

    /**
     * @return the events, in order
     */
    public List<SessionPropertiesEvent> getEvents() {
        return events;
    }

    /**
     * @param newContext the listener's conversation
     * @return a copy of this batch for another listener's conversation
     */
    public SessionPropertiesEventBatch withNewContext(ConversationId newContext) {
        final SessionPropertiesEventBatch result = new SessionPropertiesEventBatch(events);
        result.setContext(newContext);
        return result;
    }

    @Override
    public void setContext(ConversationId context) {
        this.context = context;
    }

    /**
     * @return the listener's conversation, or null if none has been injected
     */
    public ConversationId getContext() {
        return context;
    }

    @Override
    public String toString() {
        return "SessionPropertiesEventBatch[" + context + ' ' + events + ']';
    }
}
