package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.api.config.QueueConfig;
import com.dortaria.diffusion.api.config.QueuesConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.SessionConfig;

import net.jcip.annotations.ThreadSafe;

/**
 * Gives the outbound queue configuration of sessions from the server's queue definitions.
 */
@ThreadSafe
public final class ServerMessageQueueConfiguration {

    private final QueuesConfig theQueues;

    /**
     * Constructor.
     *
     * @param serverConfig the server configuration
     */
    public ServerMessageQueueConfiguration(ServerConfig serverConfig) {
        theQueues = serverConfig.getQueues();
    }

    /**
     * @param sessionConfig the configuration of a class of sessions, such as a connector
     * @return the configuration of their queues: the queue definition they name, or the
     *         default one, limited by their maximum queued bytes
     * @throws IllegalStateException if the queue definition does not exist
     */
    public OutboundQueueConfiguration getConfiguration(SessionConfig sessionConfig) {
        final String name = sessionConfig.getQueueDefinition() == null ?
            theQueues.getDefaultQueue() :
            sessionConfig.getQueueDefinition();
        final QueueConfig queue = theQueues.getQueue(name);
        if (queue == null) {
            throw new IllegalStateException("Queue definition '" + name + "' is not defined");
        }
        final long sessionBytes = sessionConfig.getMaximumQueuedBytes();
        final long queueBytes = queue.getMaximumBytes();
        final long maximumBytes = sessionBytes <= 0 ? queueBytes : queueBytes <= 0 ? sessionBytes :
            Math.min(sessionBytes, queueBytes);
        return new OutboundQueueConfiguration(
            queue.getMaximumDepth(),
            maximumBytes,
            queue.isConflates(),
            queue.getLowerThreshold(),
            queue.getUpperThreshold());
    }
}
