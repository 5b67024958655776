package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.callbacks.ErrorReason;

/**
 * Reports that the cluster partition that owns the path moved to another server while the topic was added.
 */
public final class TopicAddClusterRepartitionException extends TopicAddException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param path the topic path
     */
    public TopicAddClusterRepartitionException(String path) {
        super("Cluster repartitioned while adding topic " + path);
    }

    @Override
    public ErrorReason toErrorReason() {
        return ErrorReason.CLUSTER_REPARTITION;
    }
}
