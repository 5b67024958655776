package com.dortaria.diffusion.comms.connector;

import java.util.concurrent.CompletableFuture;

/**
 * The conditions that connectors can wait for before they start.
 */
public interface ReadinessConditions {

    /**
     * @return met when the cluster's configuration has been restored
     */
    Condition clusterConfigurationRestored();

    /**
     * @return met when the replicated topics have been restored
     */
    Condition replicatedTopicsRestored();

    /**
     * @return met when the persisted topics have been restored
     */
    Condition persistedTopicsRestored();

    /**
     * @param connection the name of a fan-out connection
     * @param link the name of one of its links
     * @return met when the link is ready
     */
    Condition fanoutReady(String connection, String link);

    /**
     * @param viewName the name of a remote topic view
     * @return met when the view is ready
     */
    Condition remoteTopicViewReady(String viewName);

    /**
     * A condition, met when its future completes.
     */
    interface Condition {

        /**
         * @return completes when the condition is met
         */
        CompletableFuture<Void> future();

        /**
         * Meets the condition.
         */
        default void complete() {
            future().complete(null);
        }
    }
}
