package com.dortaria.diffusion.replication.hazelcast;

import com.dortaria.diffusion.api.config.ReplicationConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.SplitBrainProtectionConfig;
import com.hazelcast.config.SplitBrainProtectionListenerConfig;

import net.jcip.annotations.Immutable;

/**
 * Configures the cluster's split-brain protection, named
 * {@value #QUORUM_NAME}, when a quorum is configured.
 */
@Immutable
public final class QuorumConfigurator implements HazelcastConfigurator {

    /**
     * The name of the split-brain protection.
     */
    public static final String QUORUM_NAME = "diffusion.quorum";

    private final int quorum;
    private final DiffusionQuorumListener listener;

    /**
     * Constructor.
     *
     * @param config the replication configuration
     * @param listener the listener to changes of the quorum's presence
     */
    public QuorumConfigurator(ReplicationConfig config, DiffusionQuorumListener listener) {
        this.quorum = config.getQuorum();
        this.listener = listener;
    }

    @Override
    public void configureNode(Config config) {
        if (quorum > 0) {
            config.addSplitBrainProtectionConfig(
                new SplitBrainProtectionConfig(QUORUM_NAME, true, quorum)
                    .addListenerConfig(new SplitBrainProtectionListenerConfig(listener)));
        }
    }
}
