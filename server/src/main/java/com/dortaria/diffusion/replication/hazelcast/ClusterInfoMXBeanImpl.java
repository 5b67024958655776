/*
 * Exposes general cluster information to the management interface. Cluster size, name and the
 * Diffusion cluster ID are read from the cluster service on every call, so they follow its current
 * values. The two replication flags are fixed at construction and reported as 1 or 0 gauges.
 */
package com.dortaria.diffusion.replication.hazelcast;

/**
 * An implementation of the ClusterInfoMXBean.
 */
public final class ClusterInfoMXBeanImpl implements ClusterInfoMXBean {
    private final HzClusterService clusterService;
    private final int topicReplicationEnabled;
    private final int sessionReplicationEnabled;

    public ClusterInfoMXBeanImpl(
        HzClusterService clusterService,
        boolean topicReplicationEnabled,
        boolean sessionReplicationEnabled) {

        this.clusterService = clusterService;
        // Booleans are stored as 1 or 0 because the interface reports these flags as numeric
        // gauges; for example, true gives 1.
        this.topicReplicationEnabled = topicReplicationEnabled ? 1 : 0;
        this.sessionReplicationEnabled = sessionReplicationEnabled ? 1 : 0;
    }

    @Override
    public int getClusterSize() {
        return clusterService.getClusterSize();
    }

    @Override
    public String getClusterName() {
        return clusterService.getClusterName();
    }

    @Override
    public String getDiffusionClusterId() {
        return clusterService.getDiffusionClusterId();
    }

    @Override
    public int getTopicReplicationEnabled() {
        return topicReplicationEnabled;
    }

    @Override
    public int getSessionReplicationEnabled() {
        return sessionReplicationEnabled;
    }
}
