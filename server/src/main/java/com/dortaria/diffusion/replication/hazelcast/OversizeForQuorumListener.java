package com.dortaria.diffusion.replication.hazelcast;

import com.dortaria.diffusion.api.config.ReplicationConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.hazelcast.cluster.MembershipEvent;
import com.hazelcast.cluster.MembershipListener;
import com.hazelcast.core.HazelcastInstance;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.UUID;

import net.jcip.annotations.ThreadSafe;

/**
 * Warns when the cluster has grown so large that a split could leave two
 * parts that each have the configured quorum.
 */
@ThreadSafe
public final class OversizeForQuorumListener implements MembershipListener, Startable {

    private static final I18nLogger LOG = I18nLogger.getLogger(OversizeForQuorumListener.class);

    private final HazelcastInstance hazelcast;
    private final int quorum;
    private volatile UUID registration;

    /**
     * Constructor.
     *
     * @param hazelcast the Hazelcast instance
     * @param config the replication configuration
     */
    public OversizeForQuorumListener(HazelcastInstance hazelcast, ReplicationConfig config) {
        this.hazelcast = hazelcast;
        this.quorum = config.getQuorum();
    }

    @Override
    public void start() {
        if (quorum > 0) {
            registration = hazelcast.getCluster().addMembershipListener(this);
        }
    }

    @Override
    public void stop() {
        final UUID id = registration;
        if (id != null) {
            hazelcast.getCluster().removeMembershipListener(id);
        }
    }

    @Override
    public void memberAdded(MembershipEvent event) {
        final int size = event.getMembers().size();
        if (size >= 2 * quorum) {
            LOG.warn("QUORUM_TOO_SMALL_FOR_CLUSTER", quorum, size);
        }
    }

    @Override
    public void memberRemoved(MembershipEvent event) {
        // Removing members cannot make a quorum too small.
    }
}
