package com.dortaria.diffusion.topics.removal;

import com.dortaria.repackaged.picocontainer.Startable;

/**
 * Starts and stops the monitoring of the topic removal manager with the container. Used when persistence is off, so
 * that no restored topics need to be added first.
 */
public final class TopicRemovalManagerStarter implements Startable {

    private final TopicRemovalManager theTopicRemovalManager;

    /**
     * Constructor.
     *
     * @param topicRemovalManager the topic removal manager
     */
    public TopicRemovalManagerStarter(TopicRemovalManager topicRemovalManager) {
        theTopicRemovalManager = topicRemovalManager;
    }

    @Override
    public void start() {
        theTopicRemovalManager.startMonitoring();
    }

    @Override
    public void stop() {
        theTopicRemovalManager.stopMonitoring();
    }
}
