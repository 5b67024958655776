package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.map.IMap;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.replication.hazelcast.clustering.GetOrCreateClusterId;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.Objects;

import org.slf4j.Logger;

/**
 * Component to establish the Diffusion cluster ID.
 */
public final class ClusterIdBootstrap implements Startable {

    /**
     * The value set on {@link HzClusterService} for cluster ID when the
     * cluster hasn't successfully established one
     */
    public static final String UNESTABLISHED_CLUSTER_ID = "UNESTABLISHED";

    private static final Logger LOG =
        I18nLogger.getLogger(ClusterIdBootstrap.class);

    private final HazelcastInstance hazelcast;
    private final HzClusterService clusterService;

    /**
     * Constructor.
     *
     * @param hazelcast the Hazelcast instance
     * @param clusterService for setting the Diffusion cluster ID
     * @param quorumMustStartFirstUnusedDependency force {@link
     * DiffusionQuorumStartupCheck} to be started first
     */
    public ClusterIdBootstrap(
        HazelcastInstance hazelcast,
        HzClusterService clusterService,
        DiffusionQuorumStartupCheck quorumMustStartFirstUnusedDependency) {

        this.hazelcast = Objects.requireNonNull(hazelcast);
        this.clusterService = Objects.requireNonNull(clusterService);
        // The quorum startup check is required only so that the container starts it before this
        // component. Its value is never used, so the ID is read only after that check's start()
        // returns.
        Objects.requireNonNull(quorumMustStartFirstUnusedDependency);
    }

    @Override
    public void start() {
        try {
            final IMap<String, String> map =
                hazelcast.getMap(ClusterIdMapConfigurator.CLUSTER_ID_MAP);
            // The entry processor runs against the single CLUSTER_ID_KEY entry, and whatever
            // GetOrCreateClusterId returns becomes this member's ID.
            final String id = map.executeOnKey(
                ClusterIdMapConfigurator.CLUSTER_ID_KEY,
                new GetOrCreateClusterId());

            clusterService.setDiffusionClusterId(id);
        }
        catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to set cluster ID.", e);
            clusterService.setDiffusionClusterId(UNESTABLISHED_CLUSTER_ID);
        }
        catch (HazelcastException e) {
            LOG.info("CLUSTER_ID_ASSIGNMENT_FAILED", e);
            clusterService.setDiffusionClusterId(UNESTABLISHED_CLUSTER_ID);
        }
    }

    @Override
    public void stop() {

    }
}
