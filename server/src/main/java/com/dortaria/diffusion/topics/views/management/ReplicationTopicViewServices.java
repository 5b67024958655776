package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.command.commands.routing.SerialisedObject;

import java.util.List;

/**
 * {@link TopicViewServices} for a server that shares its topic views with a cluster.
 */
public interface ReplicationTopicViewServices extends TopicViewServices {

    /**
     * Replace the views of this server with the views of the cluster.
     *
     * @param clusterViews the serialised views of the cluster
     */
    void recoverFromCluster(List<SerialisedObject> clusterViews);
}
