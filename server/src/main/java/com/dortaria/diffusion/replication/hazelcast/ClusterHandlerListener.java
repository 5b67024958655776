package com.dortaria.diffusion.replication.hazelcast;

import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.routing.ClusterHandlerRoutingRegistry;
import com.dortaria.diffusion.replication.ClusterService;
import com.dortaria.repackaged.picocontainer.Startable;

import net.jcip.annotations.ThreadSafe;

/**
 * Removes the handler registrations of servers that leave the cluster. Only
 * the master acts, so each departure is handled once.
 */
@ThreadSafe
public final class ClusterHandlerListener implements ClusterService.ClusterMembershipListener, Startable {

    private final ClusterService clusterService;
    private final ClusterHandlerRoutingRegistry registry;

    /**
     * Constructor.
     *
     * @param clusterService the cluster membership
     * @param registry the handler registrations
     */
    public ClusterHandlerListener(ClusterService clusterService, ClusterHandlerRoutingRegistry registry) {
        this.clusterService = clusterService;
        this.registry = registry;
    }

    @Override
    public void start() {
        clusterService.addMasterOnlyMembershipListener(this);
    }

    @Override
    public void stop() {
        // The cluster service drops its listeners when it stops.
    }

    @Override
    public void onMemberJoin(ClusterMember clusterMember) {
        // A joining server registers its own handlers.
    }

    @Override
    public void onMemberLeave(ClusterMember clusterMember) {
        registry.removeServer(clusterMember.getUuid());
    }
}
