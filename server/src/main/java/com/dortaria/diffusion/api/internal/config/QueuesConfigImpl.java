/*
 * Holds the queue definitions by name, in the order they were added, and a default queue name.
 * addQueue checks the lock, builds the queue, and rejects a name already held. setLocked then
 * locks every queue along with this object.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.QueueConfig;
import com.dortaria.diffusion.api.config.QueuesConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link QueuesConfig}.
 */
public final class QueuesConfigImpl extends ConfigImpl implements QueuesConfig {

    /**
     * Stored unchecked, so it need not name a queue in the map. getQueue of that name returns null
     * until such a queue is added.
     */
    private String defaultQueue;

    /**
     * Keyed by the name each queue stores. getQueue looks up its argument exactly as given.
     */
    private final Map<String, QueueConfigImpl> queues = new LinkedHashMap<>();

    @Override
    public String getDefaultQueue() {
        return defaultQueue;
    }

    @Override
    public void setDefaultQueue(String defaultQueue) throws ConfigException {
        failIfLocked();
        this.defaultQueue = defaultQueue;
    }

    @Override
    public List<QueueConfig> getQueues() {
        // A fresh list in insertion order; changing it leaves the definitions alone.
        return new ArrayList<>(queues.values());
    }

    @Override
    public QueueConfig getQueue(String queueName) {
        return queues.get(queueName);
    }

    @Override
    public QueueConfig addQueue(String queueName) throws ConfigException {
        failIfLocked();
        final QueueConfigImpl queue = new QueueConfigImpl(queueName);
        // putIfAbsent keeps the first definition, so a repeated name throws and nothing is
        // replaced.
        if (queues.putIfAbsent(queue.getName(), queue) != null) {
            throw new ConfigException("Queue " + queueName + " is already defined");
        }
        return queue;
    }

    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        // The same lock state goes to every queue added so far.
        queues.values().forEach(queue -> queue.setLocked(locked));
    }
}
