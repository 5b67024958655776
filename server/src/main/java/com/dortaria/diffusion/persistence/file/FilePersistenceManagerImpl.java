package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.removal.TopicRemovalManager;
import com.dortaria.repackaged.picocontainer.Startable;

import net.jcip.annotations.ThreadSafe;

/**
 * Starts file persistence: restores the topics of the persistence store when
 * the server starts, then compacts its files in the background as it switches
 * them and starts monitoring topic removal conditions, which depend on the
 * restored topics. Closes the store when the server stops.
 */
@ThreadSafe
public final class FilePersistenceManagerImpl implements Startable {

    private final PersistenceFileStore store;
    private final TopicServices topicServices;
    private final TopicRemovalManager topicRemovalManager;
    private final PersistenceFileCompactionService compactionService;

    /**
     * Constructor.
     *
     * @param store the persistence store
     * @param topicServices adds the restored topics
     * @param topicRemovalManager monitors topic removal conditions
     * @param threadPools runs the compactions, on the background pool
     */
    public FilePersistenceManagerImpl(
        PersistenceFileStore store,
        TopicServices topicServices,
        TopicRemovalManager topicRemovalManager,
        ServerThreadPools threadPools) {
        this.store = store;
        this.topicServices = topicServices;
        this.topicRemovalManager = topicRemovalManager;
        compactionService = new PersistenceFileCompactionService(store, threadPools.getBackgroundThreadPool());
    }

    @Override
    public void start() {
        store.restore(topicServices);
        compactionService.start();
        topicRemovalManager.startMonitoring();
    }

    @Override
    public void stop() {
        topicRemovalManager.stopMonitoring();
        compactionService.stop();
        store.close();
    }
}
