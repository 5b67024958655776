package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.statistics.RemoteServerMetrics;

/**
 * What a topic mirrored from a remote server needs from the connection to that server.
 */
public interface RemoteServerContext {

    /**
     * @return the name of the remote server
     */
    String getServerName();

    /**
     * @return the context of the local topics
     */
    TopicContext getTopicContext();

    /**
     * @return the metrics of the remote server
     */
    RemoteServerMetrics getMetrics();
}
