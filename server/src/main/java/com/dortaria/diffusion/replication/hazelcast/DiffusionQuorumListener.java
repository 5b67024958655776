package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.splitbrainprotection.SplitBrainProtectionEvent;
import com.hazelcast.splitbrainprotection.SplitBrainProtectionListener;
import com.dortaria.diffusion.Shutdown;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

/**
 * Quorum listener - initiates a shutdown when the quorum is lost.
 *
 */
public final class DiffusionQuorumListener implements SplitBrainProtectionListener {
    private static final I18nLogger LOG = I18nLogger.getLogger(DiffusionQuorumListener.class);

    private final Shutdown shutdown;

    /**
     * Constructor.
     *
     * @param shutdown for shutting down the server.
     */
    public DiffusionQuorumListener(Shutdown shutdown) {
        this.shutdown = shutdown;
    }

    @Override
    public synchronized void onChange(SplitBrainProtectionEvent splitBrainProtectionEvent) {
        LOG.debug("Quorum event {}", splitBrainProtectionEvent);
        // Synchronized so that concurrent events issue their shutdown requests one at a time.
        assert !splitBrainProtectionEvent.isPresent();

        LOG.info("QUORUM_LOST_EVENT");

        // No cause to pass as it does not need to be logged as an error
        shutdown.shutdownAsync("Cluster quorum lost", null);
    }
}
