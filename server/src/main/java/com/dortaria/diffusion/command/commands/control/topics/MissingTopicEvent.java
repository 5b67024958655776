package com.dortaria.diffusion.command.commands.control.topics;

import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Tells a server of a session's selection of topics that do not exist, with the servers it has passed through.
 */
@Immutable
public final class MissingTopicEvent {

    private final String selector;
    private final Map<String, String> sessionProperties;
    private final List<String> servers;
    private final List<Long> serverIds;

    /**
     * Constructor.
     *
     * @param selector the selector
     * @param sessionProperties the session properties
     * @param servers the servers
     * @param serverIds the server ids
     */
    public MissingTopicEvent(String selector, Map<String, String> sessionProperties, List<String> servers, List<Long> serverIds) {
        this.selector = selector;
        this.sessionProperties = sessionProperties;
        this.servers = servers;
        this.serverIds = serverIds;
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
     * @return the servers
     */
    public List<String> getServers() {
        return servers;
    }

    /**
     * @return the server ids
     */
    public List<Long> getServerIds() {
        return serverIds;
    }

    @Override
    public String toString() {
        return "MissingTopicEvent[" + "selector=" + selector + ", " + "sessionProperties=" + sessionProperties + ", " + "servers=" + servers + ", " + "serverIds=" + serverIds + ']';
    }
}
