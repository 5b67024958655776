package com.dortaria.diffusion.replication.hazelcast;

import com.dortaria.diffusion.api.metrics.Gauge;
import com.dortaria.diffusion.api.metrics.PrometheusMBean;
import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;

/**
 * An MBean interface to access general cluster information.
 */
@DocumentedMBean(
    type = "ClusterInfo",
    objectNameFormat =
    "com.dortaria.diffusion:type=ClusterInfo,server=\"server_name\"")
@Description("Monitoring interface to the Diffusion cluster info MBean")
public interface ClusterInfoMXBean extends PrometheusMBean {
    /**
     * The number of members in the cluster, from the perspective of the
     * current member.
     * <P>
     * This queries the cluster service of an underlying implementation, so the
     * result may be stale immediately.
     *
     * @return The number of members in the cluster.
     */
    @Description(
        "The number of members in the cluster, from the perspective of this member")
    @Gauge
    int getClusterSize();

    /**
     * The name of the cluster to which this server instance belongs.
     *
     * @return the cluster name
     */
    @Description("The name of the cluster")
    String getClusterName();

    /**
     * The identifier for the Diffusion cluster, established when the cluster
     * starts.
     */
    @Description(
        "The Diffusion cluster identifier agreed by the cluster members "
            + "at startup, or \"UNESTABLISHED\" if it could not be established")
    String getDiffusionClusterId();

    /**
     * Whether topic replication is enabled.
     *
     * @return 1 if replication is enabled, 0 if not
     */
    @Description("Whether topic replication is enabled (1) or disabled (0)")
    @Gauge
    int getTopicReplicationEnabled();

    /**
     * Whether session replication is enabled.
     *
     * @return 1 if replication is enabled, 0 if not
     */
    @Description("Whether session replication is enabled (1) or disabled (0)")
    @Gauge
    int getSessionReplicationEnabled();
}
