package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.commands.control.ContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Asks the control session that handles missing topics for a path to act on a session's selection of topics that do not exist.
 */
@ThreadSafe
public final class MissingTopicRequest implements ContextInjectable<ConversationId> {

    private final String selector;
    private final Map<String, String> sessionProperties;
    private final List<String> serverNames;
    private volatile ConversationId context;

    /**
     * Constructor.
     *
     * @param selector the selector
     * @param sessionProperties the session properties
     * @param serverNames the server names
     */
    public MissingTopicRequest(String selector, Map<String, String> sessionProperties, List<String> serverNames) {
        this.selector = selector;
        this.sessionProperties = sessionProperties;
        this.serverNames = serverNames;
    }

    /**
     * @return the selector
     */
    public String getSelector() {
        return selector;
    }

    /**
     * @return the session properties
     */
    public Map<String, String> getSessionProperties() {
        return sessionProperties;
    }

    /**
     * @return the server names
     */
    public List<String> getServerNames() {
        return serverNames;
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
        return "MissingTopicRequest[" + "selector=" + selector + ", " + "sessionProperties=" + sessionProperties + ", " + "serverNames=" + serverNames + ']';
    }
}
