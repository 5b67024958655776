/*
 * Blocks server startup until the Hazelcast split-brain protection named "diffusion.quorum"
 * reports its minimum size, polling once a second. A quorum size of zero skips the wait entirely.
 * If the quorum is not met within the timeout, it logs an error and shuts the server down. An
 * interrupt of the waiting thread surfaces as a DiffusionInterruptedException.
 */
package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.splitbrainprotection.SplitBrainProtection;
import com.dortaria.diffusion.Shutdown;
import com.dortaria.diffusion.api.config.ReplicationConfig;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.repackaged.picocontainer.Startable;

/**
 * Startup check that blocks on the quorum being established.
 *
 */
public final class DiffusionQuorumStartupCheck implements Startable {

    private static final I18nLogger LOG = I18nLogger.getLogger(DiffusionQuorumStartupCheck.class);

    /**
     * The system property is in seconds and is converted to milliseconds; the default of 600 gives
     * 600000 ms, which is ten minutes.
     */
    private static final long QUORUM_TIMEOUT = ConfigurationUtils.getLongSystemProperty(
        "diffusion.clustering.quorum.timeout.seconds", 600L) * 1000;

    private final Shutdown shutdown;
    private final int quorumSize;
    private final HazelcastInstance hazelcast;
    private final boolean topicReplicationEnabled;
    private final long timeout;

    /**
     * Constructor.
     *
     * @param hazelcast for querying quorum state
     * @param shutdown for shutting down the server.
     * @param config cluster config.
     */
    public DiffusionQuorumStartupCheck(HazelcastInstance hazelcast, Shutdown shutdown, ReplicationConfig config) {
        this(hazelcast, shutdown, config, QUORUM_TIMEOUT);
    }

    /**
     * Constructor.
     *
     * @param hazelcast for querying quorum state
     * @param shutdown for shutting down the server.
     * @param config cluster config.
     * @param timeout the time to wait for the cluster to form before shutting down.
     */
    /* package */ DiffusionQuorumStartupCheck(
        HazelcastInstance hazelcast,
        Shutdown shutdown,
        ReplicationConfig config,
        long timeout) {
        this.hazelcast = hazelcast;
        this.shutdown = shutdown;
        this.timeout = timeout;
        this.quorumSize = config.getQuorum();
        this.topicReplicationEnabled = config.getTopicReplication().isEnabled();
    }

    @Override
    public void start() {
        // Zero means no quorum is configured, so startup goes on without waiting; the warning is
        // logged only when topic replication is on.
        if (quorumSize == 0) {
            if (topicReplicationEnabled) {
                LOG.warn("QUORUM_SHOULD_BE_CONFIGURED");
            }
            return;
        }

        LOG.info("QUORUM_CHECKING", quorumSize);

        final SplitBrainProtection splitBrainProtection = hazelcast.getSplitBrainProtectionService()
            .getSplitBrainProtection("diffusion.quorum");

        // If the minimum size already holds, this returns at once without sleeping or starting the
        // timer.
        if (splitBrainProtection.hasMinimumSize()) {
            LOG.info("QUORUM_MET_EVENT");
            return;
        }

        final long start = SystemTime.currentTimeMillis();
        // The sleep comes before the timeout test, so even a timeout of zero waits one second and
        // rechecks the quorum before giving up.
        while (!splitBrainProtection.hasMinimumSize()) {
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                throw new DiffusionInterruptedException(e);
            }
            // Elapsed time must strictly exceed the timeout; with the default 600000 ms, shutdown
            // happens on the first poll after ten minutes without quorum.
            if (timeout < SystemTime.currentTimeMillis() - start) {
                final I18nLogger.Translation translation = I18nUtils.formatMessage("QUORUM_TIMEOUT");
                LOG.error(translation);
                // Returns right after requesting shutdown, so QUORUM_MET_EVENT is never logged on
                // this path.
                shutdown.shutdown(translation.getText(), null);
                return;
            }
        }
        LOG.info("QUORUM_MET_EVENT");
    }

    @Override
    public void stop() {
    }
}
