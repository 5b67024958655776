package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.removal.TopicRemovalManager;
import com.dortaria.repackaged.picocontainer.Startable;

import net.jcip.annotations.ThreadSafe;

/**
 * Starts file persistence: restores the topics of the persistence store when
 * the server starts, then starts monitoring topic removal conditions, which
 * depend on the restored topics. Closes the store when the server stops.
 */
@ThreadSafe
public final class FilePersistenceManagerImpl implements Startable {

    private final PersistenceFileStore store;
    private final TopicServices topicServices;
    private final TopicRemovalManager topicRemovalManager;

    /**
     * Constructor.
     *
     * @param store the persistence store
     * @param topicServices adds the restored topics
     * @param topicRemovalManager monitors topic removal conditions
     */
    public FilePersistenceManagerImpl(
        PersistenceFileStore store,
        TopicServices topicServices,
        TopicRemovalManager topicRemovalManager) {
        this.store = store;
        this.topicServices = topicServices;
        this.topicRemovalManager = topicRemovalManager;
    }

    @Override
    public void start() {
        store.restore(topicServices);
        topicRemovalManager.startMonitoring();
    }

    @Override
    public void stop() {
        topicRemovalManager.stopMonitoring();
        store.close();
    }
}
